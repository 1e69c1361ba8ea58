// In-memory replacement of the messaging client and its server (see README).
package fm.websync;

public abstract class BaseReceiveArgs extends BaseOutputArgs
{
  private String __dataJson;
  private byte[] __dataBytes;
  private String __connectionType;
  private int __reconnectAfter;

  public BaseReceiveArgs(String dataJson, byte[] dataBytes, String connectionType, int reconnectAfter) {
    __dataJson = dataJson;
    __dataBytes = dataBytes;
    __connectionType = connectionType;
    __reconnectAfter = reconnectAfter;
  }

  public String getDataJson() {
    return __dataJson;
  }

  public byte[] getDataBytes() {
    return __dataBytes;
  }

  public String getConnectionType() {
    return __connectionType;
  }

  public int getReconnectAfter() {
    return __reconnectAfter;
  }
}
