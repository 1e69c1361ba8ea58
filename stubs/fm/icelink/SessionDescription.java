// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

import org.json.JSONObject;

/**
 * An offer or an answer: SDP text, whose origin line carries the session ID and version, and the
 * offering side's tie breaker.
 */
public class SessionDescription
{
  private boolean __isOffer;
  private String __sdp;
  private String __tieBreaker;
  private long __sessionId;
  private long __sessionVersion;

  public SessionDescription(boolean isOffer, String sdp, String tieBreaker) {
    __isOffer = isOffer;
    __sdp = sdp;
    __tieBreaker = tieBreaker;
    // o=<username> <session id> <session version> <network type> <address type> <address>
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("o=")) {
        String[] origin = line.substring(2).split(" ");
        __sessionId = Long.parseLong(origin[1]);
        __sessionVersion = Long.parseLong(origin[2]);
        return;
      }
    }
    throw new IllegalArgumentException("The SDP has no origin line.");
  }

  public boolean getIsOffer() {
    return __isOffer;
  }

  public String getTieBreaker() {
    return __tieBreaker;
  }

  public long getSessionId() {
    return __sessionId;
  }

  public long getSessionVersion() {
    return __sessionVersion;
  }

  public String toJson() {
    JSONObject json = new JSONObject();
    json.put("type", __isOffer ? "offer" : "answer");
    json.put("sdp", __sdp);
    json.put("tieBreaker", __tieBreaker);
    return json.toString();
  }

  /**
   * Returns null for text that is not a description.
   */
  public static SessionDescription fromJson(String text) {
    try {
      JSONObject json = new JSONObject(text);
      String type = json.getString("type");
      if (!type.equals("offer") && !type.equals("answer")) {
        return null;
      }
      return new SessionDescription(type.equals("offer"), json.getString("sdp"), json.optString("tieBreaker", null));
    } catch (RuntimeException ex) {
      return null;
    }
  }
}
