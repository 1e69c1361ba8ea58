// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

public enum ConnectionState
{
  New, Connecting, Connected, Failing, Closing, Closed
}
