// In-memory replacement of the messaging client and its server (see README).
package fm.websync;

/**
 * A value bound to a client under a key.
 */
public class Record
{
  private String __key;
  private String __value;

  public Record(String key, String value) {
    __key = key;
    __value = value;
  }

  public String getValue() {
    return __value;
  }
}
