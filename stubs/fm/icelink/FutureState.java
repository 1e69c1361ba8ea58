// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

public enum FutureState
{
  Pending, Resolved, Rejected
}
