// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

public abstract class Unhandled
{
  public static void logException(Exception ex, String source) {
    Log.error("Unhandled exception in " + source + ".", ex);
  }
}
