/*
 * Success result of a leave, naming the conference channel that was left.
 */
package fm.icelink.websync4;

import fm.websync.BaseSuccessArgs;

public class LeaveConferenceSuccessArgs extends BaseSuccessArgs
{
  String __conferenceChannel;

  public String getConferenceChannel() {
    return __conferenceChannel;
  }
}
