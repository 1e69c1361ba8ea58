// In-memory replacement of the messaging client and its server (see README).
package fm;

public interface SingleAction<T>
{
  void invoke(T p);
}
