// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

public interface IAction2<T1, T2>
{
  void invoke(T1 p1, T2 p2);
}
