// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

public abstract class ArrayExtensions
{
  public static int getLength(Object[] array) {
    return array.length;
  }
}
