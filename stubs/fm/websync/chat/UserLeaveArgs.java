// In-memory replacement of the messaging client and its server (see README).
package fm.websync.chat;

import fm.websync.BaseOutputArgs;

public class UserLeaveArgs extends BaseOutputArgs
{
  private ChatUser __leftUser;

  public UserLeaveArgs(ChatUser leftUser) {
    __leftUser = leftUser;
  }

  public ChatUser getLeftUser() {
    return __leftUser;
  }
}
