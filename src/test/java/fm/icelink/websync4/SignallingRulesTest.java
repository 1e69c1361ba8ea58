/*
 * Checks the signalling rules by pairing real Peers with FakePeers that speak the wire format
 * directly. A FakePeer joins the conference and its own instance channel through the chat
 * extension, with its instance ID as user ID and a chosen nickname, and publishes offers, answers
 * and candidates under chosen tags. offer() takes a real first offer from a throwaway Connection
 * and swaps in a chosen tie-breaker, so a test decides who wins a clash. FakePeer keeps only
 * descriptions tagged as offer/answer, and count() splits them into offers and answers, so a test
 * can tell whether the Peer answered, ignored or offered.
 */
package fm.icelink.websync4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import fm.SingleAction;
import fm.icelink.Candidate;
import fm.icelink.Connection;
import fm.icelink.ConnectionState;
import fm.icelink.Future;
import fm.icelink.FutureState;
import fm.icelink.IAction1;
import fm.icelink.IFunction1;
import fm.icelink.Promise;
import fm.icelink.SessionDescription;
import fm.icelink.SignallingState;
import fm.icelink.websync4.ClientExtensionsTest.Peer;
import fm.websync.Client;
import fm.websync.PublishArgs;
import fm.websync.chat.JoinArgs;
import fm.websync.chat.JoinReceiveArgs;
import fm.websync.chat.LeaveArgs;

import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules that the signalling jobs rest on, driven through the real calls. A FakePeer is a plain
 * client that joins as a peer, publishes crafted signalling and keeps what reaches it.
 */
public class SignallingRulesTest
{
  /**
   * Signalling is honoured only from members with this nickname; a FakePeer with any other
   * nickname is treated as an ordinary chat user.
   */
  static final String Nickname = "fm.icelink.websync";
  static final String OfferAnswer = "fm.icelink.websync.offeranswer";

  /**
   * Builds a client's instance channel, e.g. channel /x and instance ID abc give
   * /fm.icelink.websync.instance/x/abc; signalling meant for one client is published there.
   */
  static String instanceChannel(String channel, Client client) {
    return "/fm.icelink.websync.instance" + channel + "/" + client.getInstanceId();
  }

  /**
   * Reads the description synchronously, so it relies on the future being settled and then running
   * the handler before it returns, as it does for ConnectionBase's settled futures; otherwise it
   * would return null.
   */
  static String json(Future<SessionDescription> description) {
    final String[] json = new String[1];
    description.then(new IAction1<SessionDescription>() {public void invoke(SessionDescription d) {
      json[0] = d.toJson();
    }});
    return json[0];
  }

  /**
   * Tie-breakers are random UUIDs of hex digits and dashes, so "" sorts below any of them and "x"
   * or "~" above.
   */
  static String offer(String tieBreaker) {
    return new JSONObject(json(new Connection().createOffer())).put("tieBreaker", tieBreaker).toString();
  }

  static class FakePeer
  {
    Client client = new Client("memory");
    String channel;
    JoinArgs args;
    ArrayList<SessionDescription> received = new ArrayList<SessionDescription>();

    FakePeer(String channel, String nickname) {
      this.channel = channel;
      // Listening on its instance channel is what lets Peers address offers and answers to this
      // FakePeer.
      args = new JoinArgs(new String[] { channel, instanceChannel(channel, client) }, "test");
      args.setUserId(client.getInstanceId().toString());
      args.setUserNickname(nickname);
      args.setOnReceive(new SingleAction<JoinReceiveArgs>() {public void invoke(JoinReceiveArgs e) {
        // Candidates and any other tag are ignored; only offers and answers are kept.
        if (OfferAnswer.equals(e.getTag())) {
          received.add(SessionDescription.fromJson(e.getDataJson()));
        }
      }});
      join();
    }

    void join() {
      fm.websync.chat.ClientExtensions.join(client, args);
    }

    void send(Peer to, String tag, String json) {
      client.publish(new PublishArgs(instanceChannel(channel, to.client), json, tag));
    }

    int count(boolean offers) {
      int count = 0;
      for (SessionDescription description : received) {
        count += description.getIsOffer() == offers ? 1 : 0;
      }
      return count;
    }
  }

  @Test
  public void joinRefusesEmptyAndInvalidChannels() {
    try {
      // An empty channel is expected to throw at once rather than reach onFailure.
      ClientExtensions.joinConference(new Client("memory"), new JoinConferenceArgs(""));
      fail();
    } catch (RuntimeException expected) {
    }
    final String[] failed = new String[1];
    Peer a = new Peer("invalid");
    a.args.setOnFailure(new SingleAction<JoinConferenceFailureArgs>() {public void invoke(JoinConferenceFailureArgs e) {
      failed[0] = e.getConferenceChannel();
    }});
    a.join();
    // The refused channel comes back through onFailure unchanged, and no State is stored on the
    // client under it.
    assertEquals("invalid", failed[0]);
    assertNull(a.client.getDynamicValue("invalid"));
  }

  @Test
  public void otherTagsAndNicknamesGoToOnReceive() {
    Peer a = new Peer("/other").join();
    // Right tag but another nickname: the offer is expected to reach onReceive rather than be
    // handled as signalling.
    new FakePeer("/other", "someone").send(a, OfferAnswer, offer("x"));
    FakePeer peer = new FakePeer("/other", Nickname);
    // Right nickname but an unknown tag: also passed to onReceive, and count(false) staying 0
    // shows no answer went out.
    peer.send(a, "other", offer("x"));

    assertEquals(2, a.received.size());
    // The only connection comes from the second FakePeer joining with the library's nickname; the
    // first one created none.
    assertEquals(1, a.connections.size());
    assertEquals(0, peer.count(false));
  }

  @Test
  public void staleOffersAreDroppedAndNewSessionsReplaceTheConnection() {
    FakePeer peer = new FakePeer("/sessions", Nickname);
    // a joins after the FakePeer is already present, so it opens no connection until the FakePeer
    // signals.
    Peer a = new Peer("/sessions").join();
    String first = offer("x");
    peer.send(a, OfferAnswer, first);
    // The same offer twice carries the same session and version, so the repeat is expected to be
    // dropped and only one answer sent.
    peer.send(a, OfferAnswer, first);
    assertEquals(1, peer.count(false));

    // A new Connection has a new session ID, so a closes its first connection and answers on a
    // second.
    peer.send(a, OfferAnswer, offer("x"));
    assertEquals(2, peer.count(false));
    assertEquals(ConnectionState.Closed, a.connections.get(0).getState());
    assertEquals(2, a.connections.size());
  }

  @Test
  public void competingOffersFollowTheTieBreaker() {
    Peer a = new Peer("/compete").join();
    FakePeer peer = new FakePeer("/compete", Nickname);
    // a joined first, so the FakePeer's arrival made a open a connection and send its own offer.
    assertEquals(SignallingState.HaveLocalOffer, a.last().getSignallingState());

    // "" sorts below a's tie-breaker, so a keeps its own offer: no answer and no new connection.
    peer.send(a, OfferAnswer, offer(""));
    assertEquals(0, peer.count(false));
    assertEquals(1, a.connections.size());

    // "~" sorts above any UUID character, so the remote offer wins: a's first connection closes
    // and a new one answers.
    peer.send(a, OfferAnswer, offer("~"));
    assertEquals(1, peer.count(false));
    assertEquals(ConnectionState.Closed, a.connections.get(0).getState());
    assertEquals(2, a.connections.size());
  }

  @Test
  public void unusableSignallingIsDroppedAndACandidateCreatesTheConnection() {
    FakePeer peer = new FakePeer("/dropped", Nickname);
    Peer a = new Peer("/dropped").join();
    // An answer with no offer outstanding, text that is not JSON and a candidate without a
    // candidate field are each expected to be dropped without making a connection or reaching
    // onReceive.
    peer.send(a, OfferAnswer, new JSONObject(offer("x")).put("type", "answer").toString());
    peer.send(a, OfferAnswer, "not json");
    peer.send(a, "fm.icelink.websync.candidate", "{}");
    assertEquals(0, a.connections.size());
    assertEquals(0, a.received.size());

    // A valid candidate alone is enough for a to create the connection for this peer.
    peer.send(a, "fm.icelink.websync.candidate", new Candidate("candidate:1 1 udp 1 peer.local 9 typ host").toJson());
    assertEquals(1, a.connections.size());
  }

  @Test
  public void peersJoiningAgainAndLeavingFollowTheUnlinkFlags() {
    Peer a = new Peer("/members");
    a.args.setUnlinkExistingOnUserJoin(true);
    a.args.setUnlinkOnUserLeave(true);
    a.join();
    Peer b = new Peer("/members").join();
    FakePeer peer = new FakePeer("/members", Nickname);
    // The FakePeer joins a second time: a, with unlinkExistingOnUserJoin, closes
    // connections.get(1) and offers on a third, while b keeps its connection and sends nothing,
    // giving three offers in all.
    peer.join();

    assertEquals(3, peer.count(true));
    assertEquals(ConnectionState.Closed, a.connections.get(1).getState());
    assertEquals(3, a.connections.size());
    assertEquals(2, b.connections.size());

    // Leaving closes a's connection to the FakePeer because a set unlinkOnUserLeave; b, without
    // the flag, keeps its own.
    fm.websync.chat.ClientExtensions.leave(peer.client, new LeaveArgs(peer.args.getChannels(), "test"));
    assertEquals(ConnectionState.Closed, a.last().getState());
    assertNotEquals(ConnectionState.Closed, b.last().getState());
  }

  @Test
  public void renegotiateWaitsForAConnectingConnection() {
    Peer a = new Peer("/deferred").join();
    FakePeer peer = new FakePeer("/deferred", Nickname);
    // a's connection is still waiting for an answer to its first offer, so renegotiate defers: the
    // promise stays Pending and only one offer has gone out.
    Promise<Object> promise = ClientExtensions.renegotiate(a.client, "/deferred", a.last());
    assertEquals(FutureState.Pending, promise.getState());
    assertEquals(1, peer.count(true));

    // A throwaway Connection answers a's first offer; once a applies it, the deferred
    // renegotiation sends a second offer and the promise resolves.
    Connection remote = new Connection();
    remote.setRemoteDescription(peer.received.get(0));
    peer.send(a, OfferAnswer, json(remote.createAnswer()));

    assertEquals(2, peer.count(true));
    assertEquals(FutureState.Resolved, promise.getState());
  }

  @Test
  public void renegotiateRejectsWithoutARemoteUserIdAndThrowsWithoutAChannel() {
    Peer a = new Peer("/unaddressed").join();
    new Peer("/unaddressed").join();
    // Without a remote user ID renegotiate has no peer to address, so the promise is rejected; an
    // empty channel throws instead.
    a.last().setDynamicValue("fm.icelink.remoteUserId", null);

    assertEquals(FutureState.Rejected, ClientExtensions.renegotiate(a.client, "/unaddressed", a.last()).getState());
    try {
      ClientExtensions.renegotiate(a.client, "", a.last());
      fail();
    } catch (RuntimeException expected) {
    }
  }

  @Test
  public void renegotiateSettlesWhenTheConnectionBecomesReadyWhileItIsDeferred() {
    // [0] reports an unstable signalling state and [1] a Connecting state, until the deferred
    // renegotiation is stored, as if the connection became ready in between.
    final boolean[] racing = new boolean[2];
    final Peer a = new Peer("/race");
    a.args.setOnRemoteClient(new IFunction1<PeerClient, Connection>() {public Connection invoke(PeerClient remoteClient) {
      a.connections.add(new Connection() {
        public void setDynamicValue(String key, Object value) {
          // Both flags drop when the deferred renegotiation is stored, so a readiness check made
          // after storing it sees a ready connection and must settle the promise there.
          if (value instanceof PendingRenegotiationProperties) {
            racing[0] = racing[1] = false;
          }
          super.setDynamicValue(key, value);
        }
        public SignallingState getSignallingState() {
          return racing[0] ? SignallingState.HaveLocalOffer : super.getSignallingState();
        }
        public ConnectionState getState() {
          return racing[1] ? ConnectionState.Connecting : super.getState();
        }
      });
      return a.last();
    }});
    a.join();
    new Peer("/race").join();

    // Only the signalling state looks unstable at first; the promise is still expected to end
    // Resolved.
    racing[0] = true;
    assertEquals(FutureState.Resolved, ClientExtensions.renegotiate(a.client, "/race", a.last()).getState());
    // racing[0] was cleared by the first call, so now only the Connecting state triggers the
    // deferral.
    racing[1] = true;
    assertEquals(FutureState.Resolved, ClientExtensions.renegotiate(a.client, "/race", a.last()).getState());
  }

  @Test
  public void signallingFromAPeerTheApplicationDeclinesIsDropped() {
    final boolean[] declining = { true };
    final PeerClient[] remote = new PeerClient[1];
    final Peer a = new Peer("/declined");
    // Keeps the recording callback so the wrapper can fall back to it when accepting.
    final IFunction1<PeerClient, Connection> accept = a.args.getOnRemoteClient();
    a.args.setOnRemoteClient(new IFunction1<PeerClient, Connection>() {public Connection invoke(PeerClient remoteClient) {
      remote[0] = remoteClient;
      return declining[0] ? null : accept.invoke(remoteClient);
    }});
    a.join();
    FakePeer peer = new FakePeer("/declined", Nickname);
    // While declined, an offer, a candidate and a reconnect all yield nothing on the FakePeer's
    // instance channel.
    peer.send(a, OfferAnswer, offer("x"));
    peer.send(a, "fm.icelink.websync.candidate", new Candidate("candidate:1 1 udp 1 peer.local 9 typ host").toJson());
    ClientExtensions.reconnectRemoteClient(a.client, remote[0]);
    assertEquals(0, peer.received.size());

    declining[0] = false;
    // Accepting for this one reconnect gives a a connection to the FakePeer; with declining back
    // on, the "~" offer gets exactly one reply and a's newest connection ends Closed.
    ClientExtensions.reconnectRemoteClient(a.client, remote[0]);
    declining[0] = true;
    peer.send(a, OfferAnswer, offer("~"));
    assertEquals(1, peer.received.size());
    assertEquals(ConnectionState.Closed, a.last().getState());
  }
}
