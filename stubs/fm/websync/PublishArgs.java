// In-memory replacement of the messaging client and its server (see README).
package fm.websync;

import fm.SingleAction;

public class PublishArgs extends BaseInputArgs
{
  private String __channel;
  private String __dataJson;
  private String __tag;
  private SingleAction<PublishSuccessArgs> __onSuccess;
  private SingleAction<PublishFailureArgs> __onFailure;

  public PublishArgs(String channel, String dataJson, String tag) {
    __channel = channel;
    __dataJson = dataJson;
    __tag = tag;
  }

  public String getChannel() {
    return __channel;
  }

  public String getDataJson() {
    return __dataJson;
  }

  public String getTag() {
    return __tag;
  }

  public SingleAction<PublishSuccessArgs> getOnSuccess() {
    return __onSuccess;
  }

  public void setOnSuccess(SingleAction<PublishSuccessArgs> value) {
    __onSuccess = value;
  }

  public SingleAction<PublishFailureArgs> getOnFailure() {
    return __onFailure;
  }

  public void setOnFailure(SingleAction<PublishFailureArgs> value) {
    __onFailure = value;
  }
}
