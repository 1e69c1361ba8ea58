package fm.icelink.websync4;

import fm.websync.Record;

import java.util.HashMap;

/**
 * A remote peer: its instance ID, its client's bound records and, where it is in a conference of
 * this client's, that conference's state.
 */
public class PeerClient
{
  private String __instanceId;
  private HashMap<String, Record> __boundRecords;
  private State __state;

  public PeerClient(String instanceId, HashMap<String, Record> boundRecords, State state) {
    __instanceId = instanceId;
    __boundRecords = boundRecords;
    __state = state;
  }

  public PeerClient(String instanceId, HashMap<String, Record> boundRecords) {
    this(instanceId, boundRecords, null);
  }

  public String getInstanceId() {
    return __instanceId;
  }

  public HashMap<String, Record> getBoundRecords() {
    return __boundRecords;
  }

  State getState() {
    return __state;
  }
}
