/*
 * Per-conference record of the connections and three unlink flags, kept on the client under the
 * conference channel; a failed join leaves nothing stored under its channel, as a test checks.
 */
package fm.icelink.websync4;

/**
 * What a client keeps for one conference, stored on the client under the conference channel.
 */
class State
{
  private ConnectionCollection __connections;
  private boolean __unlinkExistingOnUserJoin;
  private boolean __unlinkOnUserLeave;
  /**
   * Unlike the other two flags, this one pairs with LeaveConferenceArgs' unlinkAllOnSuccess rather
   * than with a join argument.
   */
  private boolean __unlinkAllOnLeaveSuccess;

  public ConnectionCollection getConnections() {
    return __connections;
  }

  public void setConnections(ConnectionCollection value) {
    __connections = value;
  }

  public boolean getUnlinkExistingOnUserJoin() {
    return __unlinkExistingOnUserJoin;
  }

  public void setUnlinkExistingOnUserJoin(boolean value) {
    __unlinkExistingOnUserJoin = value;
  }

  public boolean getUnlinkOnUserLeave() {
    return __unlinkOnUserLeave;
  }

  public void setUnlinkOnUserLeave(boolean value) {
    __unlinkOnUserLeave = value;
  }

  public boolean getUnlinkAllOnLeaveSuccess() {
    return __unlinkAllOnLeaveSuccess;
  }

  public void setUnlinkAllOnLeaveSuccess(boolean value) {
    __unlinkAllOnLeaveSuccess = value;
  }
}
