// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

public abstract class StringExtensions
{
  /**
   * Replaces each placeholder {0}, {1} … with the argument at that index.
   */
  public static String format(String format, Object... args) {
    String result = format;
    for (int i = 0; i < args.length; i++) {
      result = result.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return result;
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static String concat(String... parts) {
    return String.join("", parts);
  }
}
