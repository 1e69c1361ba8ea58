// In-memory replacement of the messaging client and its server (see README).
package fm.websync;

public class SubscribeReceiveArgs extends BaseReceiveArgs
{
  private String __channel;
  private String __tag;
  private Client __publishingClient;

  public SubscribeReceiveArgs(String channel, String dataJson, byte[] dataBytes, String connectionType, int reconnectAfter) {
    super(dataJson, dataBytes, connectionType, reconnectAfter);
    __channel = channel;
  }

  public String getChannel() {
    return __channel;
  }

  public String getTag() {
    return __tag;
  }

  public void setTag(String value) {
    __tag = value;
  }

  public Client getPublishingClient() {
    return __publishingClient;
  }

  public void setPublishingClient(Client value) {
    __publishingClient = value;
  }
}
