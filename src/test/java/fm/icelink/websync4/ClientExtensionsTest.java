/*
 * Drives join, publish, renegotiate, reconnect and leave through ClientExtensions with two Peer
 * callers and checks the connections their callbacks were handed. Peer wires JoinConferenceArgs so
 * that every remote client and every connection it returns is recorded in order, letting tests
 * count connections and take the newest with last(). A Peer is built and joined in separate steps,
 * so a test can change its args before joining. Assertions run straight after each call with no
 * waiting, since the in-memory server answers within the call.
 */
package fm.icelink.websync4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fm.SingleAction;
import fm.icelink.Connection;
import fm.icelink.ConnectionState;
import fm.icelink.FutureState;
import fm.icelink.IFunction1;
import fm.icelink.Promise;
import fm.icelink.SignallingState;
import fm.websync.Client;
import fm.websync.PublishArgs;

import java.util.ArrayList;
import org.junit.Test;

/**
 * Each job through ClientExtensions as a caller uses it, with clients on the one in-memory server.
 * Each test has a channel of its own, since the server outlives a test.
 */
public class ClientExtensionsTest
{
  /**
   * A caller of the library: its client, and what its callbacks were handed.
   */
  static class Peer
  {
    Client client = new Client("memory");
    JoinConferenceArgs args;
    JoinConferenceSuccessArgs joined;
    ArrayList<Connection> connections = new ArrayList<Connection>();
    ArrayList<PeerClient> remoteClients = new ArrayList<PeerClient>();
    ArrayList<JoinConferenceReceiveArgs> received = new ArrayList<JoinConferenceReceiveArgs>();

    Peer(String channel) {
      args = new JoinConferenceArgs(channel);
      // Each call appends both the remote client and its new connection, so remoteClients.get(i)
      // and connections.get(i) belong together.
      args.setOnRemoteClient(new IFunction1<PeerClient, Connection>() {public Connection invoke(PeerClient remoteClient) {
        remoteClients.add(remoteClient);
        connections.add(new Connection());
        return connections.get(connections.size() - 1);
      }});
      args.setOnSuccess(new SingleAction<JoinConferenceSuccessArgs>() {public void invoke(JoinConferenceSuccessArgs e) {
        joined = e;
      }});
      args.setOnReceive(new SingleAction<JoinConferenceReceiveArgs>() {public void invoke(JoinConferenceReceiveArgs e) {
        received.add(e);
      }});
    }

    /**
     * Returns this so construction and join chain on one line; build first and join later to
     * change args in between.
     */
    Peer join() {
      ClientExtensions.joinConference(client, args);
      return this;
    }

    Connection last() {
      return connections.get(connections.size() - 1);
    }
  }

  /**
   * Linked means both ends are Connected and each holds the other's description, matched through
   * the tie-breaker that each description carries.
   */
  static void assertLinked(Connection a, Connection b) {
    assertEquals(ConnectionState.Connected, a.getState());
    assertEquals(ConnectionState.Connected, b.getState());
    assertEquals(b.getTieBreaker(), a.getRemoteDescription().getTieBreaker());
    assertEquals(a.getTieBreaker(), b.getRemoteDescription().getTieBreaker());
  }

  @Test
  public void joinConnectsTwoPeers() {
    Peer a = new Peer("/room1").join();
    Peer b = new Peer("/room1").join();

    assertNotNull(a.joined);
    assertNotNull(b.joined);
    // One connection each: the second join sets up exactly one pair, not one per join.
    assertEquals(1, a.connections.size());
    assertEquals(1, b.connections.size());
    // The library tags each connection with the remote peer's instance ID as text under this key,
    // the same key ConnectionCollection looks connections up by.
    assertEquals(b.client.getInstanceId().toString(), a.last().getDynamicValue("fm.icelink.remoteUserId"));
    assertEquals(a.client.getInstanceId().toString(), b.last().getDynamicValue("fm.icelink.remoteUserId"));
    assertLinked(a.last(), b.last());
  }

  @Test
  public void receivePassesConferenceMessagesOn() {
    Peer a = new Peer("/receive").join();
    Peer b = new Peer("/receive").join();

    a.client.publish(new PublishArgs("/receive", "{\"text\":\"hello\"}", null));

    assertEquals(1, b.received.size());
    assertEquals("{\"text\":\"hello\"}", b.received.get(0).getDataJson());
    assertEquals(a.client.getInstanceId().toString(), b.received.get(0).getPublishingPeer().getInstanceId());
  }

  @Test
  public void renegotiateSendsANewerOffer() {
    Peer a = new Peer("/renegotiate").join();
    Peer b = new Peer("/renegotiate").join();
    // The session version b last saw from a; ConnectionBase bumps it for every description it
    // creates, e.g. 1 for the first offer and 2 for the next, so a renegotiation must arrive
    // higher.
    long version = b.last().getRemoteDescription().getSessionVersion();

    Promise<Object> promise = ClientExtensions.renegotiate(a.client, "/renegotiate", a.last());

    assertEquals(FutureState.Resolved, promise.getState());
    assertTrue(b.last().getRemoteDescription().getSessionVersion() > version);
    // Stable on a shows b's answer came back and was applied within the same call.
    assertEquals(SignallingState.Stable, a.last().getSignallingState());
  }

  @Test
  public void reconnectReplacesBothConnections() {
    Peer a = new Peer("/reconnect").join();
    Peer b = new Peer("/reconnect").join();
    Connection old = b.last();
    // Closing only a's end leaves b's connection open, so the test can see whether reconnect also
    // replaces the far side.
    a.last().close();

    ClientExtensions.reconnectRemoteClient(a.client, a.remoteClients.get(0));

    // Reconnect is expected to add a second connection on each side rather than reuse the first.
    assertEquals(2, a.connections.size());
    assertEquals(2, b.connections.size());
    assertEquals(ConnectionState.Closed, old.getState());
    // A different session ID shows b's new connection was fed by a new Connection on a, not by a
    // renegotiation of the old one.
    assertNotEquals(old.getRemoteDescription().getSessionId(), b.last().getRemoteDescription().getSessionId());
    assertLinked(a.last(), b.last());
  }

  /**
   * Returns a holder so the caller can read the success args after leaveConference; onFailure
   * throws, so a failed leave fails the test instead of leaving left[0] null.
   */
  static LeaveConferenceSuccessArgs[] leave(Client client, String channel) {
    final LeaveConferenceSuccessArgs[] left = new LeaveConferenceSuccessArgs[1];
    LeaveConferenceArgs args = new LeaveConferenceArgs(channel);
    args.setUnlinkAllOnSuccess(true);
    args.setOnSuccess(new SingleAction<LeaveConferenceSuccessArgs>() {public void invoke(LeaveConferenceSuccessArgs e) {
      left[0] = e;
    }});
    args.setOnFailure(new SingleAction<LeaveConferenceFailureArgs>() {public void invoke(LeaveConferenceFailureArgs e) {
      throw new AssertionError("leave failed", e.getException());
    }});
    ClientExtensions.leaveConference(client, args);
    return left;
  }

  @Test
  public void leaveClosesConnectionsOnBothSidesAndLeavesTheInstanceChannel() {
    Peer a = new Peer("/leave");
    Peer b = new Peer("/leave");
    // Only b drops connections of peers that leave; a's own connection is closed by its
    // unlinkAllOnSuccess.
    b.args.setUnlinkOnUserLeave(true);
    a.join();
    b.join();

    assertEquals("/leave", leave(a.client, "/leave")[0].getConferenceChannel());

    assertEquals(ConnectionState.Closed, a.last().getState());
    assertEquals(ConnectionState.Closed, b.last().getState());
    // Publishes on a's instance channel for /leave; a.received staying empty shows a no longer
    // listens there.
    b.client.publish(new PublishArgs("/fm.icelink.websync.instance/leave/" + a.client.getInstanceId(), "{}", "other"));
    assertEquals(0, a.received.size());
  }

  @Test
  public void leaveWithoutJoinSucceedsWithoutTheServer() {
    // A fresh client that never joined, so the test only checks that onSuccess is still called
    // with the channel.
    assertEquals("/never", leave(new Client("memory"), "/never")[0].getConferenceChannel());
  }

  @Test
  public void reconnectWithoutStateDoesNothing() {
    Peer a = new Peer("/stateless").join();
    Peer b = new Peer("/stateless").join();
    // A plain publish hands b a PeerClient with no conference State, unlike the ones passed to
    // onRemoteClient.
    a.client.publish(new PublishArgs("/stateless", "{}", null));
    PeerClient publisher = b.received.get(0).getPublishingPeer();
    assertNull(publisher.getState());

    // With no State to act on, reconnect is expected to create no connection on either side.
    ClientExtensions.reconnectRemoteClient(b.client, publisher);

    assertEquals(1, a.connections.size());
    assertEquals(1, b.connections.size());
  }
}
