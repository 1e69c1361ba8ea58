// In-memory replacement of the messaging client and its server (see README).
package fm.websync.chat;

import fm.websync.Record;
import java.util.HashMap;

/**
 * A user as its client's bound records describe it.
 */
public class ChatUser
{
  static final String UserIdKey = "userId";
  static final String UserNicknameKey = "userNickname";

  private HashMap<String, Record> __boundRecords;

  public ChatUser(HashMap<String, Record> boundRecords) {
    __boundRecords = new HashMap<String, Record>(boundRecords);
  }

  public String getUserId() {
    return __boundRecords.get(UserIdKey).getValue();
  }

  public String getUserNickname() {
    return __boundRecords.get(UserNicknameKey).getValue();
  }

  public HashMap<String, Record> getBoundRecords() {
    return __boundRecords;
  }
}
