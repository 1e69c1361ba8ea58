// In-memory replacement of the messaging client and its server (see README).
package fm.websync.chat;

import fm.websync.BaseSuccessArgs;

public class JoinSuccessArgs extends BaseSuccessArgs
{
  private ChatUser[] __users;

  public JoinSuccessArgs(ChatUser[] users) {
    __users = users;
  }

  public ChatUser[] getUsers() {
    return __users;
  }
}
