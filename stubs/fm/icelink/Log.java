// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

/**
 * Prints every message straight to standard error, with no level check, unlike IceLink, whose Log
 * filters messages by log level and passes them to the registered log providers.
 */
public abstract class Log
{
  public static void debug(String message) {
    System.err.println("DEBUG " + message);
  }

  public static void error(String message) {
    System.err.println("ERROR " + message);
  }

  public static void error(String message, Exception ex) {
    error(message + (ex == null ? "" : " " + ex));
  }
}
