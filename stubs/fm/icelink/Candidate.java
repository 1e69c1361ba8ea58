// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

import org.json.JSONObject;

public class Candidate
{
  private String __sdp;
  private boolean __dispatched;

  public Candidate(String sdp) {
    __sdp = sdp;
  }

  public boolean getDispatched() {
    return __dispatched;
  }

  public String toJson() {
    return new JSONObject().put("candidate", __sdp).toString();
  }

  /**
   * Returns null for text that is not a candidate.
   */
  public static Candidate fromJson(String text) {
    try {
      String sdp = new JSONObject(text).getString("candidate");
      return sdp.startsWith("candidate:") ? new Candidate(sdp) : null;
    } catch (RuntimeException ex) {
      return null;
    }
  }
}
