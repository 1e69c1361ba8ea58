// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

import java.util.Objects;

public abstract class Global
{
  public static boolean equals(Object a, Object b) {
    return Objects.equals(a, b);
  }

  /**
   * Returns the value as the given type, or null when it is not one.
   */
  public static <T> T tryCast(Object value, Class<T> type) {
    return type.isInstance(value) ? type.cast(value) : null;
  }
}
