// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

public abstract class LongExtensions
{
  public static String toString(Long value) {
    return String.valueOf(value);
  }
}
