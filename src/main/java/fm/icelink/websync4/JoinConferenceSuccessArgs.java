/*
 * Result of a successful join: the conference channel and the users in it, both set by package
 * code.
 */
package fm.icelink.websync4;

import fm.websync.BaseSuccessArgs;
import fm.websync.chat.ChatUser;

public class JoinConferenceSuccessArgs extends BaseSuccessArgs
{
  String __conferenceChannel;
  ChatUser[] __users;

  public String getConferenceChannel() {
    return __conferenceChannel;
  }

  public ChatUser[] getUsers() {
    return __users;
  }
}
