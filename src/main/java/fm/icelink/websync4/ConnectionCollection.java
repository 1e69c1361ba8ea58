package fm.icelink.websync4;

import fm.icelink.Candidate;
import fm.icelink.Connection;
import fm.icelink.Global;
import fm.icelink.IAction2;

import java.util.ArrayList;

/**
 * The connections of one conference, one a remote peer, and the join args that made them.
 */
class ConnectionCollection
{
  private JoinConferenceArgs __joinArgs;
  private ArrayList<Connection> __connections = new ArrayList<Connection>();
  private ArrayList<IAction2<Connection, Candidate>> __onLocalCandidate = new ArrayList<IAction2<Connection, Candidate>>();

  public ConnectionCollection(JoinConferenceArgs joinArgs) {
    __joinArgs = joinArgs;
  }

  public JoinConferenceArgs getJoinArgs() {
    return __joinArgs;
  }

  public void add(Connection connection) {
    __connections.add(connection);
    for (IAction2<Connection, Candidate> handler : __onLocalCandidate) {
      connection.addOnLocalCandidate(handler);
    }
  }

  public void remove(Connection connection) {
    __connections.remove(connection);
  }

  /**
   * Returns the connection whose "fm.icelink.remoteUserId" is the given ID, or null.
   */
  public Connection getByRemoteUserId(String remoteUserId) {
    for (Connection connection : __connections) {
      if (Global.equals(connection.getDynamicValue("fm.icelink.remoteUserId"), remoteUserId)) {
        return connection;
      }
    }
    return null;
  }

  /**
   * A copy, so that closing connections, which removes them, can loop over it.
   */
  public Connection[] getValues() {
    return __connections.toArray(new Connection[0]);
  }

  /**
   * The handler fires for the local candidates of every connection in the collection, those in it
   * now and those added later.
   */
  public void addOnLocalCandidate(IAction2<Connection, Candidate> handler) {
    __onLocalCandidate.add(handler);
    for (Connection connection : __connections) {
      connection.addOnLocalCandidate(handler);
    }
  }
}
