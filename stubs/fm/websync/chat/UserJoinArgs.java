// In-memory replacement of the messaging client and its server (see README).
package fm.websync.chat;

import fm.websync.BaseOutputArgs;

public class UserJoinArgs extends BaseOutputArgs
{
  private ChatUser __joinedUser;

  public UserJoinArgs(ChatUser joinedUser) {
    __joinedUser = joinedUser;
  }

  public ChatUser getJoinedUser() {
    return __joinedUser;
  }
}
