// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

public enum SignallingState
{
  Stable, HaveLocalOffer, HaveRemoteOffer
}
