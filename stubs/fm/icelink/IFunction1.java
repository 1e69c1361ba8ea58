// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

public interface IFunction1<T, R>
{
  R invoke(T p);
}
