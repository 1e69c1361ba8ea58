// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

public interface IAction1<T>
{
  void invoke(T p);
}
