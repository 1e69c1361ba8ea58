// In-memory replacement of the messaging client and its server (see README).
package fm.websync.chat;

import fm.SingleAction;
import fm.websync.BaseInputArgs;

public class LeaveArgs extends BaseInputArgs
{
  private String[] __channels;
  private SingleAction<LeaveSuccessArgs> __onSuccess;
  private SingleAction<LeaveFailureArgs> __onFailure;

  /**
   * The in-memory server keeps one subscription a client and channel, whatever its tag.
   */
  public LeaveArgs(String[] channels, String tag) {
    __channels = channels;
  }

  public String[] getChannels() {
    return __channels;
  }

  public SingleAction<LeaveSuccessArgs> getOnSuccess() {
    return __onSuccess;
  }

  public void setOnSuccess(SingleAction<LeaveSuccessArgs> value) {
    __onSuccess = value;
  }

  public SingleAction<LeaveFailureArgs> getOnFailure() {
    return __onFailure;
  }

  public void setOnFailure(SingleAction<LeaveFailureArgs> value) {
    __onFailure = value;
  }
}
