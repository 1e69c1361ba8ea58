// In-memory replacement of the messaging client and its server (see README).
package fm.websync.chat;

import fm.websync.SubscribeReceiveArgs;

public class JoinReceiveArgs extends SubscribeReceiveArgs
{
  private ChatUser __publishingUser;

  public JoinReceiveArgs(SubscribeReceiveArgs e) {
    super(e.getChannel(), e.getDataJson(), e.getDataBytes(), e.getConnectionType(), e.getReconnectAfter());
    setTag(e.getTag());
    setPublishingClient(e.getPublishingClient());
    __publishingUser = new ChatUser(e.getPublishingClient().getBoundRecords());
  }

  public ChatUser getPublishingUser() {
    return __publishingUser;
  }
}
