/*
 * Holds the inputs that joinConference reads: the conference channel, the success, failure and
 * receive callbacks, the factory that returns a Connection for each remote peer, and two unlink
 * flags. Setters store values unchanged and nothing is checked here, so an empty channel only
 * fails once joinConference runs.
 */
package fm.icelink.websync4;

import fm.SingleAction;
import fm.icelink.Connection;
import fm.icelink.IFunction1;
import fm.websync.BaseInputArgs;

/**
 * What joinConference is asked to do: the conference channel, the callbacks, and whether to replace
 * or drop a peer's connection when it joins again or leaves.
 */
public class JoinConferenceArgs extends BaseInputArgs
{
  private String __conferenceChannel;
  private SingleAction<JoinConferenceSuccessArgs> __onSuccess;
  private SingleAction<JoinConferenceFailureArgs> __onFailure;
  private SingleAction<JoinConferenceReceiveArgs> __onReceive;
  /**
   * Called once for each remote peer that needs a connection; the tests show that returning null
   * declines that peer, and its signalling is then dropped.
   */
  private IFunction1<PeerClient, Connection> __onRemoteClient;
  /**
   * When true, a peer that joins again has the connection it already had closed before a new one
   * is made.
   */
  private boolean __unlinkExistingOnUserJoin;
  /**
   * When true, a peer's connection is closed as soon as that peer leaves the conference.
   */
  private boolean __unlinkOnUserLeave;

  /**
   * The tests expect an empty channel to throw from joinConference and the channel "invalid" to
   * come back through onFailure.
   */
  public JoinConferenceArgs(String conferenceChannel) {
    __conferenceChannel = conferenceChannel;
  }

  public String getConferenceChannel() {
    return __conferenceChannel;
  }

  public void setConferenceChannel(String value) {
    __conferenceChannel = value;
  }

  public SingleAction<JoinConferenceSuccessArgs> getOnSuccess() {
    return __onSuccess;
  }

  public void setOnSuccess(SingleAction<JoinConferenceSuccessArgs> value) {
    __onSuccess = value;
  }

  public SingleAction<JoinConferenceFailureArgs> getOnFailure() {
    return __onFailure;
  }

  public void setOnFailure(SingleAction<JoinConferenceFailureArgs> value) {
    __onFailure = value;
  }

  public SingleAction<JoinConferenceReceiveArgs> getOnReceive() {
    return __onReceive;
  }

  public void setOnReceive(SingleAction<JoinConferenceReceiveArgs> value) {
    __onReceive = value;
  }

  public IFunction1<PeerClient, Connection> getOnRemoteClient() {
    return __onRemoteClient;
  }

  public void setOnRemoteClient(IFunction1<PeerClient, Connection> value) {
    __onRemoteClient = value;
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
}
