/*
 * Failure result of a join, naming the conference channel it was for.
 */
package fm.icelink.websync4;

import fm.websync.BaseFailureArgs;

public class JoinConferenceFailureArgs extends BaseFailureArgs
{
  String __conferenceChannel;

  public String getConferenceChannel() {
    return __conferenceChannel;
  }
}
