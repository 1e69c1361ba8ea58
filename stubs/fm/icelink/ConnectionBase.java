// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Moves through the signalling and connection states as descriptions are set; candidates are only
 * passed on and kept. Handlers run on the caller's thread.
 */
public abstract class ConnectionBase<T>
{
  private String __tieBreaker = UUID.randomUUID().toString();
  private long __sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
  private long __sessionVersion = 0;
  private ConnectionState __state = ConnectionState.New;
  private SignallingState __signallingState = SignallingState.Stable;
  private SessionDescription __localDescription;
  private SessionDescription __remoteDescription;
  private ArrayList<Candidate> __remoteCandidates = new ArrayList<Candidate>();
  private HashMap<String, Object> __dynamicValues = new HashMap<String, Object>();
  private ArrayList<IAction1<T>> __onStateChange = new ArrayList<IAction1<T>>();
  private ArrayList<IAction1<ConnectionBase<T>>> __onSignallingStateChange = new ArrayList<IAction1<ConnectionBase<T>>>();
  private ArrayList<IAction2<T, Candidate>> __onLocalCandidate = new ArrayList<IAction2<T, Candidate>>();

  public Future<SessionDescription> createOffer() {
    return createDescription(true);
  }

  public Future<SessionDescription> createAnswer() {
    if (__signallingState != SignallingState.HaveRemoteOffer) {
      return settled(null, new Exception("There is no remote offer to answer."));
    }
    return createDescription(false);
  }

  private Future<SessionDescription> createDescription(boolean isOffer) {
    __sessionVersion++;
    String sdp = StringExtensions.format("v=0\r\no=- {0} {1} IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n", __sessionId, __sessionVersion);
    return settled(new SessionDescription(isOffer, sdp, __tieBreaker), null);
  }

  public Future<SessionDescription> setLocalDescription(SessionDescription description) {
    boolean first = __localDescription == null;
    __localDescription = description;
    update(description.getIsOffer() ? SignallingState.HaveLocalOffer : SignallingState.Stable);
    if (first) {
      // This stub raises one made-up host candidate, synchronously and only when the first local
      // description is set; under ICE the SDK instead gathers candidates from the network after a
      // local description is set and raises each as it is found.
      Candidate candidate = new Candidate("candidate:1 1 udp 2122260223 " + UUID.randomUUID() + ".local 9 typ host");
      for (IAction2<T, Candidate> handler : new ArrayList<IAction2<T, Candidate>>(__onLocalCandidate)) {
        handler.invoke((T)this, candidate);
      }
    }
    return settled(description, null);
  }

  public Future<SessionDescription> setRemoteDescription(SessionDescription description) {
    if (!description.getIsOffer() && __signallingState != SignallingState.HaveLocalOffer) {
      return settled(null, new Exception("There is no local offer for this answer."));
    }
    __remoteDescription = description;
    update(description.getIsOffer() ? SignallingState.HaveRemoteOffer : SignallingState.Stable);
    return settled(description, null);
  }

  public Future<Candidate> addRemoteCandidate(Candidate candidate) {
    __remoteCandidates.add(candidate);
    return settled(candidate, null);
  }

  public void close() {
    if (__state != ConnectionState.Closing && __state != ConnectionState.Closed) {
      setState(ConnectionState.Closing);
      setState(ConnectionState.Closed);
    }
  }

  /**
   * Connecting once a description is set; Connected once both are and signalling is Stable.
   */
  private void update(SignallingState signallingState) {
    boolean signallingChanged = signallingState != __signallingState;
    __signallingState = signallingState;
    ConnectionState state = __state == ConnectionState.New ? ConnectionState.Connecting : __state;
    if (state == ConnectionState.Connecting && __localDescription != null && __remoteDescription != null && signallingState == SignallingState.Stable) {
      state = ConnectionState.Connected;
    }
    boolean stateChanged = state != __state;
    __state = state;
    if (signallingChanged) {
      for (IAction1<ConnectionBase<T>> handler : new ArrayList<IAction1<ConnectionBase<T>>>(__onSignallingStateChange)) {
        handler.invoke(this);
      }
    }
    if (stateChanged) {
      setState(state);
    }
  }

  private void setState(ConnectionState state) {
    __state = state;
    for (IAction1<T> handler : new ArrayList<IAction1<T>>(__onStateChange)) {
      handler.invoke((T)this);
    }
  }

  private static <R> Future<R> settled(R result, Exception exception) {
    Promise<R> promise = new Promise<R>();
    if (exception == null) {
      promise.resolve(result);
    } else {
      promise.reject(exception);
    }
    return promise;
  }

  public void addOnStateChange(IAction1<T> handler) {
    __onStateChange.add(handler);
  }

  public void addOnSignallingStateChange(IAction1<ConnectionBase<T>> handler) {
    __onSignallingStateChange.add(handler);
  }

  public void addOnLocalCandidate(IAction2<T, Candidate> handler) {
    __onLocalCandidate.add(handler);
  }

  public Object getDynamicValue(String key) {
    return __dynamicValues.get(key);
  }

  public void setDynamicValue(String key, Object value) {
    __dynamicValues.put(key, value);
  }

  public SessionDescription getRemoteDescription() {
    return __remoteDescription;
  }

  public ConnectionState getState() {
    return __state;
  }

  public SignallingState getSignallingState() {
    return __signallingState;
  }

  public String getTieBreaker() {
    return __tieBreaker;
  }
}
