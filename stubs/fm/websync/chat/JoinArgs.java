// In-memory replacement of the messaging client and its server (see README).
package fm.websync.chat;

import fm.SingleAction;
import fm.websync.BaseInputArgs;

public class JoinArgs extends BaseInputArgs
{
  private String[] __channels;
  private SingleAction<JoinSuccessArgs> __onSuccess;
  private SingleAction<JoinFailureArgs> __onFailure;
  private SingleAction<JoinReceiveArgs> __onReceive;
  private SingleAction<UserJoinArgs> __onUserJoin;
  private SingleAction<UserLeaveArgs> __onUserLeave;
  private String __userId;
  private String __userNickname;

  /**
   * The in-memory server keeps one subscription a client and channel, whatever its tag.
   */
  public JoinArgs(String[] channels, String tag) {
    __channels = channels;
  }

  public String[] getChannels() {
    return __channels;
  }

  public SingleAction<JoinSuccessArgs> getOnSuccess() {
    return __onSuccess;
  }

  public void setOnSuccess(SingleAction<JoinSuccessArgs> value) {
    __onSuccess = value;
  }

  public SingleAction<JoinFailureArgs> getOnFailure() {
    return __onFailure;
  }

  public void setOnFailure(SingleAction<JoinFailureArgs> value) {
    __onFailure = value;
  }

  public SingleAction<JoinReceiveArgs> getOnReceive() {
    return __onReceive;
  }

  public void setOnReceive(SingleAction<JoinReceiveArgs> value) {
    __onReceive = value;
  }

  public SingleAction<UserJoinArgs> getOnUserJoin() {
    return __onUserJoin;
  }

  public void setOnUserJoin(SingleAction<UserJoinArgs> value) {
    __onUserJoin = value;
  }

  public SingleAction<UserLeaveArgs> getOnUserLeave() {
    return __onUserLeave;
  }

  public void setOnUserLeave(SingleAction<UserLeaveArgs> value) {
    __onUserLeave = value;
  }

  public String getUserId() {
    return __userId;
  }

  public void setUserId(String value) {
    __userId = value;
  }

  public String getUserNickname() {
    return __userNickname;
  }

  public void setUserNickname(String value) {
    __userNickname = value;
  }
}
