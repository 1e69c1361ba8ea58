/*
 * Carries what leaveConference reads, with plain getters and setters and no checks. A test expects
 * a leave on a channel that was never joined to succeed through onSuccess without reaching the
 * server.
 */
package fm.icelink.websync4;

import fm.SingleAction;
import fm.websync.BaseInputArgs;

/**
 * What leaveConference is asked to do: the conference channel, the callbacks, and whether to close
 * every connection once the leave succeeds.
 */
public class LeaveConferenceArgs extends BaseInputArgs
{
  private String __conferenceChannel;
  /**
   * When true, every connection of the conference is closed after the leave succeeds; the tests
   * set it to see both ends reach Closed.
   */
  private boolean __unlinkAllOnSuccess;
  private SingleAction<LeaveConferenceSuccessArgs> __onSuccess;
  private SingleAction<LeaveConferenceFailureArgs> __onFailure;

  public LeaveConferenceArgs(String conferenceChannel) {
    __conferenceChannel = conferenceChannel;
  }

  public String getConferenceChannel() {
    return __conferenceChannel;
  }

  public void setConferenceChannel(String value) {
    __conferenceChannel = value;
  }

  public boolean getUnlinkAllOnSuccess() {
    return __unlinkAllOnSuccess;
  }

  public void setUnlinkAllOnSuccess(boolean value) {
    __unlinkAllOnSuccess = value;
  }

  public SingleAction<LeaveConferenceSuccessArgs> getOnSuccess() {
    return __onSuccess;
  }

  public void setOnSuccess(SingleAction<LeaveConferenceSuccessArgs> value) {
    __onSuccess = value;
  }

  public SingleAction<LeaveConferenceFailureArgs> getOnFailure() {
    return __onFailure;
  }

  public void setOnFailure(SingleAction<LeaveConferenceFailureArgs> value) {
    __onFailure = value;
  }
}
