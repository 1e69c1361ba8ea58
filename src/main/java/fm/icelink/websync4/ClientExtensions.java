/*
 * Signals peer connections for a conference over a WebSync chat client. Joining subscribes the
 * client to the shared conference channel and to its own instance channel. Peers publish offers,
 * answers and candidates to each other's instance channels, and incoming messages go either to the
 * signalling handlers or to the application's receive callback. A State object is stored on the
 * client under the conference channel name and holds the ConnectionCollection and the unlink flags
 * that every callback shares, so joinConference must run before leaveConference or renegotiate can
 * find it. Connections come from the application's OnRemoteClient callback, are cached by
 * getAndCacheConnection and are dropped from the collection when they close or fail.
 */
package fm.icelink.websync4;

import fm.SingleAction;
import fm.icelink.ArrayExtensions;
import fm.icelink.Candidate;
import fm.icelink.Connection;
import fm.icelink.ConnectionBase;
import fm.icelink.ConnectionState;
import fm.icelink.Future;
import fm.icelink.FutureState;
import fm.icelink.Global;
import fm.icelink.IAction1;
import fm.icelink.IAction2;
import fm.icelink.IFunction1;
import fm.icelink.Log;
import fm.icelink.LongExtensions;
import fm.icelink.Promise;
import fm.icelink.PromiseBase;
import fm.icelink.SessionDescription;
import fm.icelink.SignallingState;
import fm.icelink.StringExtensions;
import fm.icelink.Unhandled;
import fm.websync.BaseFailureArgs;
import fm.websync.BaseReceiveArgs;
import fm.websync.BaseSuccessArgs;
import fm.websync.Client;
import fm.websync.PublishArgs;
import fm.websync.PublishFailureArgs;
import fm.websync.PublishSuccessArgs;
import fm.websync.Record;
import fm.websync.SubscribeReceiveArgs;
import fm.websync.chat.ChatUser;
import fm.websync.chat.JoinArgs;
import fm.websync.chat.JoinFailureArgs;
import fm.websync.chat.JoinReceiveArgs;
import fm.websync.chat.JoinSuccessArgs;
import fm.websync.chat.LeaveArgs;
import fm.websync.chat.LeaveFailureArgs;
import fm.websync.chat.LeaveSuccessArgs;
import fm.websync.chat.UserJoinArgs;
import fm.websync.chat.UserLeaveArgs;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds only static members; the public entry points are joinConference, leaveConference,
 * renegotiate and reconnectRemoteClient.
 */
public abstract class ClientExtensions
{

  /**
   * Completes an exchange this side started by applying the remote answer to the connection;
   * nothing is sent back, and a failure is only logged.
   */
  private static void acceptAnswer(Connection connection, SessionDescription remoteDescription) {
    connection.setRemoteDescription(remoteDescription).then(new IAction1<SessionDescription>() {public void invoke(SessionDescription answer) {

    }}, new IAction1<Exception>() {public void invoke(Exception ex) {

      Log.error("Could not set remote answer.", ex);

    }});
  }

  /**
   * Handles a remote offer. competingOffer is true when this connection already has its own local
   * offer outstanding; in that case the tie breakers decide which side keeps offering. Without a
   * conflict the offer is answered through setRemoteDescription.
   */
  private static void acceptOfferCreateAnswerAndSend(final Connection connection, final Client client, final SessionDescription remoteDescription, String userId, String channel, boolean competingOffer, final HashMap<String, Record> boundRecords, final State state) {
    if (competingOffer) {

      // There is already another offer outstanding.

      if (remoteDescription.getTieBreaker() != null && 
        connection.getTieBreaker() != null) {
        // The local side keeps its offer only when its tie breaker compares greater than the
        // remote one; the incoming offer is then ignored. On a result of zero or less this side
        // gives up its offer: the connection is closed and a fresh one is built to answer the
        // remote offer.
        if (connection.getTieBreaker().compareTo(remoteDescription.getTieBreaker()) > 0) {
          Log.debug("Received competing offer, but won the tie breaker.");
        } else {
          Log.debug("Competing offer detected. Switching to answering role...");
          connection.close();
          createNewConnectionAndSend(userId, boundRecords, state, remoteDescription, client, channel);
        }
      } else {
        // With either tie breaker missing the conflict can't be compared, so this side always
        // drops its own offer and takes the answering role.
        String nullTieBreakers;
        boolean remoteTieBreakerIsNull = remoteDescription.getTieBreaker() == null;
        boolean localTieBreakerIsNull = connection.getTieBreaker() == null;
        if (remoteTieBreakerIsNull && localTieBreakerIsNull) {
          nullTieBreakers = "remote and local tiebreakers are ";
        } else if (remoteTieBreakerIsNull) {
          nullTieBreakers = "remote tiebreaker is ";
        } else {
          nullTieBreakers = "local tiebreaker is ";
        }

        Log.error(StringExtensions.format("Received competing offer, but {0} null. Cannot resolve conflict. Will assume answering role.", new Object[] { nullTieBreakers }));

        // The old connection is closed before a new one is requested, so the answer is produced by
        // a connection that never made an offer.
        connection.close();

        createNewConnectionAndSend(userId, boundRecords, state, remoteDescription, client, channel);
      }
    } else {
      setRemoteDescription(connection, remoteDescription, client, channel, userId);
    }
  }

  /**
   * Runs the offer chain: create the offer, apply it as the local description, publish it to the
   * remote user's instance channel, then resolve the given promise. Each stage's failure handler
   * logs. Only the last stage rejects the promise, and only while it is still pending, so a
   * promise already settled is not rejected again. Returns the same promise it was given.
   */
  private static Promise<SessionDescription> createAndSendOffer(final ConnectionBase<Connection> connection, final Client client, final String channel, final String userId, final Promise<SessionDescription> promise) {
    connection.createOffer().then(new IFunction1<SessionDescription, Future<SessionDescription>>() {public Future<SessionDescription> invoke(SessionDescription offer) {
      return connection.setLocalDescription(offer);
    }}, new IAction1<Exception>() {public void invoke(Exception ex) {

      Log.error(StringExtensions.format("Could not create local offer: {0}",  ex.getMessage()), ex);

    }}).then(new IFunction1<SessionDescription, Future<SessionDescription>>() {public Future<SessionDescription> invoke(SessionDescription localDescription) {
      // A separate promise tracks the publish so the chain can wait on it; sendLocalDescription
      // resolves it with the sent description once the publish succeeds.
      Promise<SessionDescription> localPromise = new Promise<SessionDescription>();
      return sendLocalDescription(client, channel, userId, localDescription, localPromise);
    }}, new IAction1<Exception>() {public void invoke(Exception ex) {

      Log.error(StringExtensions.format("Could not set local offer: {0}", 
		    ex.getMessage()), ex);

    }}).then(new IAction1<SessionDescription>() {public void invoke(SessionDescription localDescription) {
      // The outer promise carries no description; it only signals that the offer was published.
      promise.resolve(null);
    }}, new IAction1<Exception>() {public void invoke(Exception ex) {

      Log.error(StringExtensions.format("Could not send local offer: {0}", 
		    ex.getMessage()), ex);
      if (Global.equals(promise.getState(), FutureState.Pending)) {
        promise.reject(ex);
      }

    }});
    return promise;
  }

  /**
   * Overload for callers with no promise of their own, such as the user-join handler and
   * renegotiation of a connection that is already stable.
   */
  private static Promise<SessionDescription> createAndSendOffer(final ConnectionBase<Connection> connection, final Client client, final String channel, final String userId) {
    final Promise<SessionDescription> promise = new Promise<SessionDescription>();
    return createAndSendOffer(connection, client, channel, userId, promise);
  }

  /**
   * Used after this side yields an offer conflict. A new connection for the same remote user is
   * requested from the application and, if one is returned, it answers the remote offer. A null
   * return leaves the remote offer unanswered.
   */
  private static void createNewConnectionAndSend(String userId, HashMap<String, Record> boundRecords, State state, SessionDescription remoteDescription, Client client, String channel) {
    PeerClient remoteClient = new PeerClient(userId, boundRecords, state);
    Connection connection = getAndCacheConnection(remoteClient);
    if (connection != null) {
      setRemoteDescription(connection, remoteDescription, client, channel, userId);
    }
  }

  /**
   * Wires every chat callback to the shared State and then joins the chat channels. The state is
   * stored on the client before the join call so the callbacks and later leave or renegotiate
   * calls can find it by conference channel.
   */
  private static Client doJoinConference(final Client client, final JoinConferenceArgs args, final State state) {
    try
    {
      // The client's instance id is used as the chat user id, so other peers address this client's
      // instance channel with it.
      String userId = client.getInstanceId().toString();
      String instanceChannel = getInstanceChannel(args.getConferenceChannel(), userId);
      
      // Candidates gathered by connections in the collection are published to the remote user
      // recorded on that connection. Connections with no remoteUserId value, and candidates
      // already marked dispatched, are skipped.
      IAction2<Connection, Candidate> onLocalCandidateAction = new IAction2<Connection, Candidate>(){public void invoke(Connection connection, final Candidate localCandidate) {

        Object remoteUserId = connection.getDynamicValue("fm.icelink.remoteUserId");
        if (remoteUserId != null && !localCandidate.getDispatched()) {
          sendLocalCandidate(client, args.getConferenceChannel(), (String)remoteUserId, localCandidate);
        }

      }};
      state.getConnections().addOnLocalCandidate(onLocalCandidateAction);

      client.setDynamicValue(args.getConferenceChannel(), state);

      // The client joins two channels: the shared conference channel and its own instance channel,
      // on which other peers publish signalling addressed to it.
      JoinArgs joinArgs = new JoinArgs(new String[] { args.getConferenceChannel(), instanceChannel }, "fm.icelink.websync");
      joinArgs.setUserId(userId);
      // This nickname marks the user as a signalling peer; the receive, user-join and user-leave
      // handlers below test for it.
      joinArgs.setUserNickname("fm.icelink.websync");
      joinArgs.setRequestUrl(args.getRequestUrl());
      joinArgs.setSynchronous(args.getSynchronous());
      joinArgs.setDynamicProperties(args.getDynamicProperties());
      
      SingleAction<JoinFailureArgs> joinFailureAction = new SingleAction<JoinFailureArgs>(){public void invoke(JoinFailureArgs e) {

        // The stored state is removed, so a later leave finds no state and reports success without
        // contacting the server.
        client.unsetDynamicValue(args.getConferenceChannel());
        raiseJoinFailure(args, e, args.getConferenceChannel());

      }};
      joinArgs.setOnFailure(joinFailureAction);
      
      SingleAction<JoinSuccessArgs> joinSuccessAction = new SingleAction<JoinSuccessArgs>(){public void invoke(JoinSuccessArgs e) {

        raiseJoinSuccess(args, e, args.getConferenceChannel(), e.getUsers());

      }};
      joinArgs.setOnSuccess(joinSuccessAction);
      
      // Routes each received message. Messages on the conference channel always go to the
      // application. On the instance channel, only messages from users with the signalling
      // nickname and one of the two signalling tags are consumed here; anything else is passed to
      // the application's OnReceive.
      SingleAction<JoinReceiveArgs> joinReceiveAction = new SingleAction<JoinReceiveArgs>(){public void invoke(JoinReceiveArgs e) {
      	try{

        String remoteUserId = e.getPublishingUser().getUserId();
        HashMap<String, Record> remoteBoundRecords = e.getPublishingClient().getBoundRecords();

        if (Global.equals(e.getChannel(), args.getConferenceChannel())) {

          raiseJoinReceive(args, e, e.getChannel(), remoteUserId, remoteBoundRecords);
        } else {
          if (Global.equals(e.getPublishingUser().getUserNickname(), "fm.icelink.websync")) {
            if (Global.equals(e.getTag(), "fm.icelink.websync.offeranswer")) {

              // Offers and answers share one tag; receiveRemoteDescription tells them apart from
              // the parsed description.
              receiveRemoteDescription(e, state, remoteUserId, remoteBoundRecords, client, args.getConferenceChannel());
            } else if (Global.equals(e.getTag(), "fm.icelink.websync.candidate")) {

              receiveRemoteCandidate(e, state, remoteUserId, remoteBoundRecords);
            } else {

              raiseJoinReceive(args, e, e.getChannel(), remoteUserId, remoteBoundRecords);
            }
          } else {

            raiseJoinReceive(args, e, e.getChannel(), remoteUserId, remoteBoundRecords);
          }
        }
      	}
      	catch (Exception ex)
        {
          throw new RuntimeException(ex);
        }

      }};
      joinArgs.setOnReceive(joinReceiveAction);
      
      // A newly joined signalling peer receives an offer from the member that gets this event. If
      // a connection to that user already exists, it is either closed and replaced when
      // unlinkExistingOnUserJoin is set, or kept, in which case no new offer is sent.
      SingleAction<UserJoinArgs> userJoinAction = new SingleAction<UserJoinArgs>(){public void invoke(UserJoinArgs e) {

        String remoteUserId = e.getJoinedUser().getUserId();
        HashMap<String, Record> remoteBoundRecords = e.getJoinedUser().getBoundRecords();

        if (Global.equals(e.getJoinedUser().getUserNickname(), "fm.icelink.websync")) {
          Connection fromState = state.getConnections().getByRemoteUserId(remoteUserId);
          if (fromState != null) {
            if (state.getUnlinkExistingOnUserJoin()) {
              fromState.close();
            } else {

              // Received user ID, but it already exists and that's okay.

              return;
            }
          }

          PeerClient remoteClient = new PeerClient(remoteUserId, remoteBoundRecords, state);
          // If the application returns no connection for the peer, nothing is offered.
          final Connection connection = getAndCacheConnection(remoteClient);
          if (connection == null) {
            return;
          }

          createAndSendOffer(connection, client, args.getConferenceChannel(), remoteUserId);
        }

      }};
      joinArgs.setOnUserJoin(userJoinAction);
      
      // When unlinkOnUserLeave is set, the connection to a departed signalling peer is closed;
      // otherwise it is left as is.
      SingleAction<UserLeaveArgs> userLeaveAction = new SingleAction<UserLeaveArgs>(){public void invoke(UserLeaveArgs e) {

        String remoteUserId = e.getLeftUser().getUserId();

        if (Global.equals(e.getLeftUser().getUserNickname(), "fm.icelink.websync")) {
          if (state.getUnlinkOnUserLeave())
          {

            Connection fromState = state.getConnections().getByRemoteUserId(remoteUserId);
            if (fromState != null) {
              fromState.close();
            }
          }
        }

      }};
      joinArgs.setOnUserLeave(userLeaveAction);
      // Extension data given to joinConference is forwarded to the chat join request.
      joinArgs.copyExtensions(args);

      fm.websync.chat.ClientExtensions.join(client, joinArgs);
      return client;
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Leaves both chat channels that doJoinConference joined. With no stored state, for example
   * after a failed join, the leave success callback is raised at once and no leave request is
   * sent.
   */
  private static Client doLeaveConference(final Client client, final LeaveConferenceArgs args, final State state) {
    try
    {
      if (state == null) {
        LeaveSuccessArgs successEventArgs = new LeaveSuccessArgs();
        successEventArgs.setClient(client);
        successEventArgs.setDynamicProperties(args.getDynamicProperties());
        successEventArgs.copyExtensions(args);
        raiseLeaveSuccess(args, successEventArgs, args.getConferenceChannel());
        return client;
      }

      // The flag is stored on the shared state so the success callback below reads the caller's
      // choice.
      state.setUnlinkAllOnLeaveSuccess(args.getUnlinkAllOnSuccess());

      String userId = client.getInstanceId().toString();
      String instanceChannel = getInstanceChannel(args.getConferenceChannel(), userId);
      
      LeaveArgs leaveArgs = new LeaveArgs(new String[] { args.getConferenceChannel(), instanceChannel }, "fm.icelink.websync");
      leaveArgs.setRequestUrl(args.getRequestUrl());
      leaveArgs.setSynchronous(args.getSynchronous());
      leaveArgs.setDynamicProperties(args.getDynamicProperties());
      
      SingleAction<LeaveFailureArgs> leaveFailureAction = new SingleAction<LeaveFailureArgs>(){public void invoke(LeaveFailureArgs e) {

        raiseLeaveFailure(args, e, args.getConferenceChannel());

      }};
      leaveArgs.setOnFailure(leaveFailureAction);
      
      // On success the stored state is detached from the client and, if requested, every cached
      // connection is closed before the application is told of the success.
      SingleAction<LeaveSuccessArgs> leaveSuccessAction = new SingleAction<LeaveSuccessArgs>(){public void invoke(LeaveSuccessArgs e) {

        client.unsetDynamicValue(args.getConferenceChannel());

        if (state.getUnlinkAllOnLeaveSuccess())
          {

            for (Connection connection : state.getConnections().getValues()) {
              connection.close();
            }
          }

          raiseLeaveSuccess(args, e, args.getConferenceChannel());

      }};
      leaveArgs.setOnSuccess(leaveSuccessAction);
      leaveArgs.copyExtensions(args);
      
      fm.websync.chat.ClientExtensions.leave(client, leaveArgs);
      return client;
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Starts the per-connection pass at index 0; renegotiateConnection and resolveNextConnection
   * then recurse through the array. An empty array rejects at once.
   */
  private static void doRenegotiateConference(Client client, State state, final Promise<Object> promise, final Connection[] connections) {
    if (state != null) {
      if (state.getConnections() == null) {
        promise.reject(new Exception("No connections exist. Cannot renegotiate"));
      } else {
        final String conferenceChannel = state.getConnections().getJoinArgs().getConferenceChannel();

        final ArrayList<Future<SessionDescription>> individualPromises = new ArrayList<Future<SessionDescription>>();

        if (ArrayExtensions.getLength(connections) > 0) {
          renegotiateConnection(0, client, conferenceChannel, promise, connections, individualPromises);
        } else {
          promise.reject(new Exception("No connections exist. Cannot renegotiate"));
        }
      }
    }
  }

  /**
   * Asks the application for a connection to the remote peer and registers it in the state's
   * collection. The two handlers added here drive deferred renegotiation when signalling reaches
   * Stable or the connection reaches Connected. They also remove the connection from the
   * collection when it starts closing or failing. Returns null, registering nothing, when the
   * application supplies no connection.
   */
  private static Connection getAndCacheConnection(final PeerClient remoteClient) {
    State state = remoteClient.getState();

    final Connection connection = raiseJoinRemoteClient(state.getConnections().getJoinArgs(), remoteClient, remoteClient.getInstanceId());
    if (connection == null) {
      return null;
    }

    connection.addOnSignallingStateChange(new IAction1<ConnectionBase<Connection>>() {public void invoke(ConnectionBase<Connection> c) {

      if (Global.equals(c.getSignallingState(), SignallingState.Stable)) {
        processReadyForRenegotiation(c);
      }

    }});

    connection.addOnStateChange(new IAction1<Connection>() {public void invoke(Connection c) {

      if (Global.equals(c.getState(), ConnectionState.Connected)) {
        processReadyForRenegotiation(c);
      } else if (Global.equals(c.getState(), ConnectionState.Closing) || 
        Global.equals(c.getState(), ConnectionState.Failing)) {
        remoteClient.getState().getConnections().remove(c);
      }

    }});

    state.getConnections().add(connection);

    return connection;
  }

  /**
   * Builds the per-user signalling channel; for conference "/room" and user "u1" it yields
   * "/fm.icelink.websync.instance/room/u1".
   */
  private static String getInstanceChannel(String conferenceChannel, String userId)
  {
    return StringExtensions.concat(ClientExtensions.__instanceChannelPrefix, conferenceChannel, "/", userId);
  }

  /**
   * A null or empty conference channel throws before any state is created. Each call builds a
   * fresh State holding a new ConnectionCollection over args, whose join args later supply the
   * conference channel and the OnRemoteClient callback, together with the two unlink flags.
   */
  public static Client joinConference(Client client, JoinConferenceArgs args)
  {
    if (StringExtensions.isNullOrEmpty(args.getConferenceChannel()))
    {
      throw new RuntimeException(new Exception("Conference channel cannot be null."));
    }
    State state = new State();
    state.setConnections(new ConnectionCollection(args));
    state.setUnlinkExistingOnUserJoin(args.getUnlinkExistingOnUserJoin());
    state.setUnlinkOnUserLeave(args.getUnlinkOnUserLeave());
    return doJoinConference(client, args, state);
  }

  public static Client leaveConference(Client client, LeaveConferenceArgs args)
  {
    if (StringExtensions.isNullOrEmpty(args.getConferenceChannel()))
    {
      throw new RuntimeException(new Exception("Conference channel cannot be null."));
    }
    // The State saved by joinConference is looked up by conference channel; doLeaveConference
    // treats a null state as already left and reports success at once.
    State dynamicState = Global.tryCast(client.getDynamicValue(args.getConferenceChannel()), State.class);
    return doLeaveConference(client, args, dynamicState);
  }

  /**
   * Stores a fresh pending promise on the connection, together with the client and channel needed
   * to signal later, and adds the promise to the list the overall renegotiation waits on.
   * processReadyForRenegotiation settles it once the connection is ready.
   */
  private static void preparePendingRenegotiationPromise(ConnectionBase<Connection> connection, Client client, String channel, ArrayList<Future<SessionDescription>> individualPromises, int i) {
    Promise<SessionDescription> pendingRenegotiationPromise = new Promise<SessionDescription>();
    connection.setDynamicValue("fm.icelink.pendingRenegotiationPromise", new PendingRenegotiationProperties(pendingRenegotiationPromise, client, channel));
    individualPromises.add(pendingRenegotiationPromise);
  }

  /**
   * Called from the handlers added in getAndCacheConnection. The pending entry is cleared before
   * the offer is sent, so a later Stable or Connected transition does not send a second offer for
   * the same request. The stored promise is resolved by createAndSendOffer once the offer is
   * published, or rejected here when the connection has no remote user id.
   */
  private static void processReadyForRenegotiation(ConnectionBase<Connection> connection) {
    Object dynamicValue = connection.getDynamicValue("fm.icelink.pendingRenegotiationPromise");
    if (dynamicValue != null) {
      PendingRenegotiationProperties pendingRenegotiationProperties = (PendingRenegotiationProperties)dynamicValue;
      connection.setDynamicValue("fm.icelink.pendingRenegotiationPromise", null);

      String remoteUserId = (String)connection.getDynamicValue("fm.icelink.remoteUserId");
      if (remoteUserId != null) {

        createAndSendOffer(connection, pendingRenegotiationProperties.getClient(), pendingRenegotiationProperties.getChannel(), remoteUserId, pendingRenegotiationProperties.getPendingPromise());
      } else {
        pendingRenegotiationProperties.getPendingPromise().reject(new Exception("Remote User ID is not set for connection on renegotiation. Cannot signal."));
      }
    }
  }

  /**
   * Turns a chat join failure into conference failure args. An exception thrown by the
   * application's handler is logged, not rethrown.
   */
  private static void raiseJoinFailure(JoinConferenceArgs args, BaseFailureArgs e, String conferenceChannel)
  {
    try
    {
      if (args.getOnFailure() != null)
      {
        JoinConferenceFailureArgs joinFailureArgs = new JoinConferenceFailureArgs();
        joinFailureArgs.__conferenceChannel = conferenceChannel;
        joinFailureArgs.setClient(e.getClient());
        joinFailureArgs.setException(e.getException());
        joinFailureArgs.setTimestamp(e.getTimestamp());
        joinFailureArgs.setDynamicProperties(e.getDynamicProperties());
        joinFailureArgs.copyExtensions(e);
        
        try
        {
          args.getOnFailure().invoke(joinFailureArgs);
        }
        catch (Exception ex)
        {
          Unhandled.logException(ex, "Client -> JoinConference -> OnFailure");
        }
      }
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Unlike the other raise methods, an exception from the application's OnReceive handler is not
   * caught here and leaves as a RuntimeException. The publishing peer is built without a State.
   */
  private static void raiseJoinReceive(JoinConferenceArgs args, BaseReceiveArgs e, String channel, String remoteUserId, HashMap<String, Record> remoteBoundRecords)
  {
    try
    {
      if (args.getOnReceive() != null)
      {
        JoinConferenceReceiveArgs joinReceiveArgs = new JoinConferenceReceiveArgs(channel, e.getDataJson(), e.getDataBytes(), e.getConnectionType(), e.getReconnectAfter());
        joinReceiveArgs.__publishingPeer = new PeerClient(remoteUserId, remoteBoundRecords);
        joinReceiveArgs.setClient(e.getClient());
        joinReceiveArgs.setTimestamp(e.getTimestamp());
        joinReceiveArgs.setDynamicProperties(e.getDynamicProperties());
        joinReceiveArgs.copyExtensions(e);
        
        args.getOnReceive().invoke(joinReceiveArgs);
      }
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Returns the application's connection for the remote peer. It returns null when no
   * OnRemoteClient handler is set, and also when the handler throws or returns null. The
   * remoteUserId value set here is what candidate sending and renegotiation later read to address
   * the peer.
   */
  private static Connection raiseJoinRemoteClient(JoinConferenceArgs args, PeerClient remoteClient, String userId)
  {
    if (args.getOnRemoteClient() != null)
    {
      Connection connection = null;
      try
      {
        connection = args.getOnRemoteClient().invoke(remoteClient);
      }
      catch (Exception ex)
      {
        Unhandled.logException(ex, "Client -> JoinConference -> OnRemoteClient");
      }
      if (connection != null) {
        connection.setDynamicValue("fm.icelink.remoteUserId", userId);
      }
      return connection;
    }
    return null;
  }

  /**
   * Passes the users already in the channel along with the join success; handler exceptions are
   * logged, not rethrown.
   */
  private static void raiseJoinSuccess(JoinConferenceArgs args, BaseSuccessArgs e, String conferenceChannel, ChatUser[] users)
  {
    try
    {
      if (args.getOnSuccess() != null)
      {
        JoinConferenceSuccessArgs joinSuccessArgs = new JoinConferenceSuccessArgs();
        joinSuccessArgs.__conferenceChannel = conferenceChannel;
        joinSuccessArgs.__users = users;
        joinSuccessArgs.setClient(e.getClient());
        joinSuccessArgs.setTimestamp(e.getTimestamp());
        joinSuccessArgs.setDynamicProperties(e.getDynamicProperties());
        joinSuccessArgs.copyExtensions(e);
        
        try
        {
          args.getOnSuccess().invoke(joinSuccessArgs);
        }
        catch (Exception ex)
        {
          Unhandled.logException(ex, "Client -> JoinConference -> OnSuccess");
        }
      }
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Turns a chat leave failure into conference failure args; handler exceptions are logged, not
   * rethrown.
   */
  private static void raiseLeaveFailure(LeaveConferenceArgs args, BaseFailureArgs e, String conferenceChannel)
  {
    try
    {
      if (args.getOnFailure() != null)
      {
        LeaveConferenceFailureArgs leaveFailureArgs = new LeaveConferenceFailureArgs();
        leaveFailureArgs.__conferenceChannel = conferenceChannel;
        leaveFailureArgs.setClient(e.getClient());
        leaveFailureArgs.setException(e.getException());
        leaveFailureArgs.setTimestamp(e.getTimestamp());
        leaveFailureArgs.setDynamicProperties(e.getDynamicProperties());
        leaveFailureArgs.copyExtensions(e);
        
        try
        {
          args.getOnFailure().invoke(leaveFailureArgs);
        }
        catch (Exception ex)
        {
          Unhandled.logException(ex, "Client -> LeaveConference -> OnFailure");
        }
      }
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Used both for a real leave and for the no-state shortcut in doLeaveConference; handler
   * exceptions are logged, not rethrown.
   */
  private static void raiseLeaveSuccess(LeaveConferenceArgs args, BaseSuccessArgs e, String conferenceChannel)
  {
    try
    {
      if (args.getOnSuccess() != null)
      {
        LeaveConferenceSuccessArgs leaveSuccessArgs = new LeaveConferenceSuccessArgs();
        leaveSuccessArgs.__conferenceChannel = conferenceChannel;
        leaveSuccessArgs.setClient(e.getClient());
        leaveSuccessArgs.setTimestamp(e.getTimestamp());
        leaveSuccessArgs.setDynamicProperties(e.getDynamicProperties());
        leaveSuccessArgs.copyExtensions(e);
        
        try
        {
          args.getOnSuccess().invoke(leaveSuccessArgs);
        }
        catch (Exception ex)
        {
          Unhandled.logException(ex, "Client -> LeaveConference -> OnSuccess");
        }
      }
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Applies a candidate from a peer. A candidate can arrive before any offer, so a connection is
   * created here for an unknown peer too. Returns false if the JSON doesn't parse or the
   * application gives no connection. A failure to add the candidate is only logged.
   */
  private static boolean receiveRemoteCandidate(SubscribeReceiveArgs e, State state, String remoteUserId, HashMap<String, Record> remoteBoundRecords) {
    ConnectionCollection collection = state.getConnections();

    Candidate remoteCandidate = Candidate.fromJson(e.getDataJson());
    if (remoteCandidate != null) {
      Connection connection = collection.getByRemoteUserId(remoteUserId);
      if (connection == null) {
        PeerClient remoteClient = new PeerClient(remoteUserId, remoteBoundRecords, state);
        connection = getAndCacheConnection(remoteClient);
        if (connection == null) {
          return false;
        }
      }
      connection.addRemoteCandidate(remoteCandidate).fail(new IAction1<Exception>() {public void invoke(Exception ex) {

        Log.error("Could not add remote candidate.", ex);

      }});
      return true;
    }
    Log.error(StringExtensions.format("{0}: Could not parse remote candidate: {1}", new Object[] { remoteUserId, e.getDataJson() }));
    return false;
  }

  /**
   * Handles an offer or answer published to this client's instance channel. An offer may replace,
   * discard or create a connection, depending on session ids and versions; an answer needs an
   * existing connection.
   */
  private static boolean receiveRemoteDescription(SubscribeReceiveArgs e, State state, String remoteUserId, HashMap<String, Record> remoteBoundRecords, Client client, String conferenceChannel) {
    SessionDescription remoteDescription = SessionDescription.fromJson(e.getDataJson());
    if (remoteDescription != null)
    {
      ConnectionCollection connections = state.getConnections();
      Connection connection = connections.getByRemoteUserId(remoteUserId);

      boolean isOffer = remoteDescription.getIsOffer();
      if (isOffer)
      {
        long sessionVersion = remoteDescription.getSessionVersion();
        long sessionId = remoteDescription.getSessionId();

        boolean connectionExists = false;
        if (connection != null)
        {
          connectionExists = true;

          // The value -1 means no remote description has been applied yet, which skips both checks
          // below. Example: with current id 5 and version 2, an offer with id 7 is a reconnect and
          // replaces the connection. An offer with id 5 and version 2 or lower is stale and
          // dropped. An offer with id 5 and version 3 is a renegotiation and is answered on the
          // same connection.
          long remoteSessionVersion = -1L;
          long remoteSessionId = -1L;

          if (connection.getRemoteDescription() != null)
          {
            remoteSessionVersion = connection.getRemoteDescription().getSessionVersion();
            remoteSessionId = connection.getRemoteDescription().getSessionId();
          }

          if ((remoteSessionId != -1L) && (remoteSessionId != sessionId))
          {

            Log.debug(StringExtensions.format("Received remote session description with id {0} and version {1}. Current remote description has id {2} and version {3}. This is re-connection request. Shutting down existing connection.", new Object[] { LongExtensions.toString(sessionId), LongExtensions.toString(sessionVersion), LongExtensions.toString(remoteSessionId), LongExtensions.toString(remoteSessionVersion) }));
            connection.close();
            connectionExists = false;
            connection = null;
          }
          else if ((remoteSessionVersion != -1L) && (remoteSessionVersion >= sessionVersion))
          {

            Log.debug(StringExtensions.format("Received remote session description with id {0} and version {1}. Current remote description has id {2} and version {3}. Discarding stale request.", new Object[] { LongExtensions.toString(sessionId), LongExtensions.toString(sessionVersion), LongExtensions.toString(remoteSessionId), LongExtensions.toString(remoteSessionVersion) }));
            return false;
          }
        }

        // Reached for a new peer, or after a reconnect closed the old connection.
        if (!connectionExists)
        {
          PeerClient remoteClient = new PeerClient(remoteUserId, remoteBoundRecords, state);
          connection = getAndCacheConnection(remoteClient);
          if (connection == null) {
            return false;
          }
        }

        // If this side has already applied its own offer, the incoming one conflicts and the tie
        // breakers decide.
        boolean competingOffer = Global.equals(connection.getSignallingState(), SignallingState.HaveLocalOffer);
        acceptOfferCreateAnswerAndSend(connection, client, remoteDescription, remoteUserId, conferenceChannel, competingOffer, remoteBoundRecords, state);

        return true;
      }
      // Anything that is not an offer is treated as an answer to an offer this side sent.
      if (connection == null)
      {
        Log.error(StringExtensions.format("{0}: Answer received, but connection does not exist: {1}", new Object[] { remoteUserId, e.getDataJson() }));
        return false;
      }
      acceptAnswer(connection, remoteDescription);
      return true;
    }
    Log.error(StringExtensions.format("{0}: Could not parse remote description: {1}", new Object[] { remoteUserId, e.getDataJson() }));
    return false;
  }

  /**
   * Builds a new connection to a known peer through the application and sends it an offer on the
   * conference from the peer's State. A peer with a null State is only logged.
   */
  public static void reconnectRemoteClient(Client client, PeerClient remoteClient)
  {
    if (remoteClient.getState() != null)
    {
      Connection connection = getAndCacheConnection(remoteClient);
      String conferenceChannel = remoteClient.getState().getConnections().getJoinArgs().getConferenceChannel();
      if (connection != null) {
        createAndSendOffer(connection, client, conferenceChannel, remoteClient.getInstanceId());
      }
    }
    else
    {
      Log.error("Cannot reconnect remote client. Null state.");
    }
  }

  /**
   * Renegotiates one connection of a joined conference. The returned promise resolves once the new
   * offer is published and rejects if signalling fails; a null or empty channel throws instead.
   */
  public static Promise<Object> renegotiate(Client client, String conferenceChannel, Connection connection)
  {
    Promise<Object> promise = new Promise<Object>();
    if (StringExtensions.isNullOrEmpty(conferenceChannel))
    {
      throw new RuntimeException(new Exception("Conference channel cannot be null."));
    }
    State dynamicState = Global.tryCast(client.getDynamicValue(conferenceChannel), State.class);

    Connection[] connections = { connection };
    doRenegotiateConference(client, dynamicState, promise, connections);

    return promise;
  }

  /**
   * Handles connections[i] and then continues with resolveNextConnection. A connected, stable
   * connection gets an offer now. A connected connection mid-negotiation, or one still connecting,
   * gets a pending promise that its state-change handlers fulfil later. Any other state adds
   * nothing to the list, so that connection doesn't hold up the result. An exception rejects the
   * overall promise if it is still pending.
   */
  private static void renegotiateConnection(int i, final Client client, final String conferenceChannel, final Promise<Object> promise, final ConnectionBase<Connection>[] connections, final ArrayList<Future<SessionDescription>> individualPromises) {
    try {
      ConnectionBase<Connection> connection = connections[i];

      if (Global.equals(connection.getState(), ConnectionState.Connected)) {
        if (Global.equals(connection.getSignallingState(), SignallingState.Stable)) {
          // Any deferred request left over from an earlier call is dropped so the handlers don't
          // send a second offer.
          connection.setDynamicValue("fm.icelink.pendingRenegotiationPromise", null);

          String remoteUserId = (String)connection.getDynamicValue("fm.icelink.remoteUserId");
          if (remoteUserId != null) {
            Promise<SessionDescription> createAndSendOfferPromise = createAndSendOffer(connection, client, conferenceChannel, remoteUserId);
            individualPromises.add(createAndSendOfferPromise);
          } else {
            Promise<SessionDescription> innerPromise = new Promise<SessionDescription>();
            innerPromise.reject(new Exception("Remote User ID is not set for connection on renegotiation. Cannot signal."));
            individualPromises.add(innerPromise);
          }
        } else {
          preparePendingRenegotiationPromise(connection, client, conferenceChannel, individualPromises, i);

          // The signalling state may have become Stable after the pending promise was stored, in
          // which case no later transition would fire it. The pending entry and its promise are
          // cleared, and the same index is handled again on the next pass.
          if (Global.equals(connection.getSignallingState(), SignallingState.Stable))
          {
            connection.setDynamicValue("fm.icelink.pendingRenegotiationPromise", null);
            individualPromises.remove(individualPromises.size() - 1);
            i -= 1;
          }
        }
      } else if (Global.equals(connection.getState(), ConnectionState.Connecting))
      {
        // Same race as the branch above: if the connection reached Connected after the pending
        // promise was stored, the entry is undone and the index retried so the Connected branch
        // runs. Example: i = 2 becomes 1 here, and resolveNextConnection raises it back to 2.
        preparePendingRenegotiationPromise(connection, client, conferenceChannel, individualPromises, i);

        if (Global.equals(connection.getState(), ConnectionState.Connected))
        {
          connection.setDynamicValue("fm.icelink.pendingRenegotiationPromise", null);
          individualPromises.remove(individualPromises.size() - 1);
          i -= 1;
        }
      }

      resolveNextConnection(i, client, conferenceChannel, promise, connections, individualPromises);
    }
    catch (final Exception ex)
    {
      if (Global.equals(promise.getState(), FutureState.Pending)) {
        promise.reject(ex);
      }
    }
  }

  /**
   * Advances to the next index. After the last one, the overall promise resolves with null when
   * every collected promise resolves, and is rejected with the combined failure only while still
   * pending.
   */
  private static void resolveNextConnection(int i, final Client client, final String conferenceChannel, final Promise<Object> promise, final ConnectionBase<Connection>[] connections, final ArrayList<Future<SessionDescription>> individualPromises){
    i++;
    if (i >= ArrayExtensions.getLength(connections)) {
      // All connections handled; settle once every individual renegotiation has settled.
      IAction1<SessionDescription> resolveAction = new IAction1<SessionDescription>(){public void invoke(SessionDescription descriptions) {

        promise.resolve(null);
      }};

      IAction1<Exception> rejectAction = new IAction1<Exception>(){public void invoke(Exception exception) {

        if (Global.equals(promise.getState(), FutureState.Pending)) {
          promise.reject(exception);
        }

      }};
      PromiseBase.all(individualPromises.toArray(new Future[0])).then(resolveAction).fail(rejectAction);
    } else {
      renegotiateConnection(i, client, conferenceChannel, promise, connections, individualPromises);
    }
  }

  /**
   * Publishes a local candidate to the remote user's instance channel under the candidate tag; a
   * publish failure is logged and the candidate is not resent.
   */
  private static void sendLocalCandidate(final Client client, final String conferenceChannel, final String userId, final Candidate localCandidate) {
    try
    {
      String instanceChannel = getInstanceChannel(conferenceChannel, userId);
      PublishArgs pa = new PublishArgs(instanceChannel, localCandidate.toJson(), "fm.icelink.websync.candidate");
      
      SingleAction<PublishFailureArgs> publishFailureAction = new SingleAction<PublishFailureArgs>(){public void invoke(PublishFailureArgs e) {

        Log.error(StringExtensions.format("{0}: Could not publish local candidate.", conferenceChannel), e.getException());

      }};
      pa.setOnFailure(publishFailureAction);
      
      client.publish(pa);
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Publishes an offer or answer to the remote user's instance channel under the offer/answer tag
   * and returns the given promise. The promise resolves with the description once the publish
   * succeeds, and is rejected if the publish fails or throws synchronously.
   */
  private static Future<SessionDescription> sendLocalDescription(final Client client, final String conferenceChannel, final String userId, final SessionDescription localDescription, final Promise<SessionDescription> promise) {
    try
    {
      String instanceChannel = getInstanceChannel(conferenceChannel, userId);
      PublishArgs pa = new PublishArgs(instanceChannel, localDescription.toJson(), "fm.icelink.websync.offeranswer");
      
      SingleAction<PublishFailureArgs> publishFailureAction = new SingleAction<PublishFailureArgs>(){public void invoke(PublishFailureArgs e) {

        Log.error(StringExtensions.format("{0}: Could not publish local description.", conferenceChannel), e.getException());
        promise.reject(e.getException());

      }};
      pa.setOnFailure(publishFailureAction);
      
      SingleAction<PublishSuccessArgs> publishSuccessAction = new SingleAction<PublishSuccessArgs>(){public void invoke(PublishSuccessArgs e) {

        promise.resolve(localDescription);

      }};
      pa.setOnSuccess(publishSuccessAction);
      
      client.publish(pa);
    }
    catch (Exception ex)
    {
      Log.error(StringExtensions.format("{0}: Could not publish local description.", conferenceChannel), ex);
      promise.reject(ex);
    }
    return promise;
  }

  /**
   * Answers a remote offer in four steps: apply it, create an answer, apply that answer locally,
   * then publish it. No promise is returned, and each failure is only logged.
   */
  private static void setRemoteDescription(final Connection connection, final SessionDescription remoteDescription, final Client client, final String channel, final String userId) {
    connection.setRemoteDescription(remoteDescription).then(new IFunction1<SessionDescription, Future<SessionDescription>>() {public Future<SessionDescription> invoke(SessionDescription offer) {
      return connection.createAnswer();
    }}, new IAction1<Exception>() {public void invoke(Exception ex) {

      Log.error("Could not set remote offer.");

    }}).then(new IFunction1<SessionDescription, Future<SessionDescription>>() {public Future<SessionDescription> invoke(SessionDescription answer) {
      return connection.setLocalDescription(answer);
    }}, new IAction1<Exception>() {public void invoke(Exception ex) {

      Log.error("Could not create local answer.", ex);

    }}).then(new IAction1<SessionDescription>() {public void invoke(SessionDescription localDescription) {
      Promise<SessionDescription> sendLocalDescriptionPromise = new Promise<SessionDescription>();
      sendLocalDescription(client, channel, userId, localDescription, sendLocalDescriptionPromise).then(new IAction1<SessionDescription>() {
        public void invoke(SessionDescription aDescription) { 
          // Successfully sent local description to peer
      }}, new IAction1<Exception>() {
        public void invoke(Exception ex) {
        Log.error("Could not send local answer.", ex);
      }});
    }}, new IAction1<Exception>() {public void invoke(Exception ex) {

      Log.error("Could not set local answer.", ex);

    }}).fail(new IAction1<Exception>() {public void invoke(Exception ex) {

      Log.error("Could not send local answer.", ex);

    }});
  }

  
	/**
	 * Prefix shared by every per-user instance channel; getInstanceChannel appends the conference
	 * channel and the user id.
	 */
	private static String __instanceChannelPrefix = "/fm.icelink.websync.instance";
}
