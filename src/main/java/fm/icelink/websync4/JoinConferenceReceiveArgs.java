/*
 * A conference message as the subscribe receive args describe it, plus the peer that published it,
 * which package code fills in after construction.
 */
package fm.icelink.websync4;

import fm.websync.SubscribeReceiveArgs;

public class JoinConferenceReceiveArgs extends SubscribeReceiveArgs
{
  PeerClient __publishingPeer;

  public JoinConferenceReceiveArgs(String channel, String dataJson, byte[] dataBytes, String connectionType, int reconnectAfter) {
    super(channel, dataJson, dataBytes, connectionType, reconnectAfter);
  }

  public PeerClient getPublishingPeer() {
    return __publishingPeer;
  }
}
