/*
 * Runs a scripted conference between two clients on the in-memory server: both join /room1, then
 * alice publishes, renegotiates her connection and leaves. join builds JoinConferenceArgs whose
 * remote-client callback creates each Connection, logs its Connected and Closed states, and stores
 * it in a one-element array handed back to the caller. main reads aliceConnection[0] right after
 * the joins, so it relies on the callback having run during bob's join. Each step is printed
 * first, so the console shows which callbacks fire inside which step.
 */
import fm.SingleAction;
import fm.icelink.Connection;
import fm.icelink.ConnectionState;
import fm.icelink.IAction1;
import fm.icelink.IFunction1;
import fm.icelink.websync4.ClientExtensions;
import fm.icelink.websync4.JoinConferenceArgs;
import fm.icelink.websync4.JoinConferenceReceiveArgs;
import fm.icelink.websync4.JoinConferenceSuccessArgs;
import fm.icelink.websync4.LeaveConferenceArgs;
import fm.icelink.websync4.LeaveConferenceSuccessArgs;
import fm.icelink.websync4.PeerClient;
import fm.websync.Client;
import fm.websync.PublishArgs;

/**
 * A caller's part, on the in-memory server: two clients join /room1, one publishes, renegotiates
 * and leaves.
 */
public class Example
{
  /**
   * Joins /room1; the returned holder gets the connection that the library asks for.
   */
  static Connection[] join(final String name, Client client) {
    // A one-element array lets the anonymous callback, which can capture only final locals, hand
    // the connection back; each call overwrites slot 0, so with several remote peers only the
    // newest connection is kept.
    final Connection[] connection = new Connection[1];
    JoinConferenceArgs args = new JoinConferenceArgs("/room1");
    // With this set, a peer that leaves /room1 gets its connection closed on this side, which is
    // what prints bob's Closed line when alice leaves.
    args.setUnlinkOnUserLeave(true);
    args.setOnRemoteClient(new IFunction1<PeerClient, Connection>() {public Connection invoke(final PeerClient remoteClient) {
      connection[0] = new Connection();
      connection[0].addOnStateChange(new IAction1<Connection>() {public void invoke(Connection c) {
        // Only the two end states are printed; Connecting and Closing pass silently.
        if (c.getState() == ConnectionState.Connected || c.getState() == ConnectionState.Closed) {
          System.out.println(name + ": connection to " + remoteClient.getInstanceId() + " is " + c.getState());
        }
      }});
      return connection[0];
    }});
    args.setOnSuccess(new SingleAction<JoinConferenceSuccessArgs>() {public void invoke(JoinConferenceSuccessArgs e) {
      System.out.println(name + ": joined " + e.getConferenceChannel());
    }});
    args.setOnReceive(new SingleAction<JoinConferenceReceiveArgs>() {public void invoke(JoinConferenceReceiveArgs e) {
      System.out.println(name + ": received " + e.getDataJson() + " from " + e.getPublishingPeer().getInstanceId());
    }});
    ClientExtensions.joinConference(client, args);
    return connection;
  }

  public static void main(String[] arguments) {
    // Both clients use the "memory" transport, so they meet on the same in-process server with no
    // network.
    Client alice = new Client("memory");
    Client bob = new Client("memory");

    System.out.println("1. alice (" + alice.getInstanceId() + ") and bob (" + bob.getInstanceId() + ") join /room1");
    Connection[] aliceConnection = join("alice", alice);
    // bob's join, with alice already in the room, is what sets up one connection on each side.
    join("bob", bob);

    System.out.println("2. alice publishes on /room1");
    // The payload is JSON text, hence the quoted string; bob's onReceive gets it together with
    // alice's instance ID.
    alice.publish(new PublishArgs("/room1", "\"hello\"", null));

    System.out.println("3. alice renegotiates");
    // Renegotiates the connection that alice's callback stored during bob's join; the then-handler
    // runs once the offer has been sent.
    ClientExtensions.renegotiate(alice, "/room1", aliceConnection[0]).then(new IAction1<Object>() {public void invoke(Object result) {
      System.out.println("alice: renegotiation offer sent");
    }});

    System.out.println("4. alice leaves");
    LeaveConferenceArgs leaveArgs = new LeaveConferenceArgs("/room1");
    // Closes every connection of alice's once the leave succeeds, so her state-change handler
    // prints Closed.
    leaveArgs.setUnlinkAllOnSuccess(true);
    leaveArgs.setOnSuccess(new SingleAction<LeaveConferenceSuccessArgs>() {public void invoke(LeaveConferenceSuccessArgs e) {
      System.out.println("alice: left " + e.getConferenceChannel());
    }});
    ClientExtensions.leaveConference(alice, leaveArgs);
  }
}
