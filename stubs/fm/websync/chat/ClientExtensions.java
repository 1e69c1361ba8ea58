// In-memory replacement of the messaging client and its server (see README).
package fm.websync.chat;

import fm.SingleAction;
import fm.websync.BaseOutputArgs;
import fm.websync.Client;
import fm.websync.Record;
import fm.websync.SubscribeReceiveArgs;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Chat on the in-memory server: a join subscribes a client to channels under a user ID and
 * nickname, and tells the users already there.
 */
public abstract class ClientExtensions
{
  // Each channel's joined clients, in the order they joined, with their join args.
  private static HashMap<String, LinkedHashMap<Client, JoinArgs>> __members = new HashMap<String, LinkedHashMap<Client, JoinArgs>>();

  private static LinkedHashMap<Client, JoinArgs> getMembers(String channel) {
    if (!__members.containsKey(channel)) {
      __members.put(channel, new LinkedHashMap<Client, JoinArgs>());
    }
    return __members.get(channel);
  }

  public static Client join(final Client client, final JoinArgs args) {
    for (String channel : args.getChannels()) {
      if (!channel.startsWith("/")) {
        JoinFailureArgs failure = new JoinFailureArgs();
        failure.setException(new Exception("Invalid channel: " + channel));
        BaseOutputArgs.raise(args.getOnFailure(), failure, client);
        return client;
      }
    }
    client.getBoundRecords().put(ChatUser.UserIdKey, new Record(ChatUser.UserIdKey, args.getUserId()));
    client.getBoundRecords().put(ChatUser.UserNicknameKey, new Record(ChatUser.UserNicknameKey, args.getUserNickname()));
    for (String channel : args.getChannels()) {
      client.subscribe(channel, new SingleAction<SubscribeReceiveArgs>() {public void invoke(SubscribeReceiveArgs e) {
        BaseOutputArgs.raise(args.getOnReceive(), new JoinReceiveArgs(e), client);
      }});
      getMembers(channel).put(client, args);
    }
    ChatUser joinedUser = new ChatUser(client.getBoundRecords());
    LinkedHashSet<Client> present = new LinkedHashSet<Client>();
    for (String channel : args.getChannels()) {
      for (Map.Entry<Client, JoinArgs> member : new ArrayList<Map.Entry<Client, JoinArgs>>(getMembers(channel).entrySet())) {
        present.add(member.getKey());
        if (member.getKey() != client) {
          BaseOutputArgs.raise(member.getValue().getOnUserJoin(), new UserJoinArgs(joinedUser), member.getKey());
        }
      }
    }
    ArrayList<ChatUser> users = new ArrayList<ChatUser>();
    for (Client user : present) {
      users.add(new ChatUser(user.getBoundRecords()));
    }
    BaseOutputArgs.raise(args.getOnSuccess(), new JoinSuccessArgs(users.toArray(new ChatUser[0])), client);
    return client;
  }

  /**
   * Fails for a channel that the client has not joined, and then leaves none.
   */
  public static Client leave(Client client, LeaveArgs args) {
    for (String channel : args.getChannels()) {
      if (!getMembers(channel).containsKey(client)) {
        LeaveFailureArgs failure = new LeaveFailureArgs();
        failure.setException(new Exception("Not joined to channel: " + channel));
        BaseOutputArgs.raise(args.getOnFailure(), failure, client);
        return client;
      }
    }
    ChatUser leftUser = new ChatUser(client.getBoundRecords());
    for (String channel : args.getChannels()) {
      client.unsubscribe(channel);
      getMembers(channel).remove(client);
      for (Map.Entry<Client, JoinArgs> member : new ArrayList<Map.Entry<Client, JoinArgs>>(getMembers(channel).entrySet())) {
        BaseOutputArgs.raise(member.getValue().getOnUserLeave(), new UserLeaveArgs(leftUser), member.getKey());
      }
    }
    BaseOutputArgs.raise(args.getOnSuccess(), new LeaveSuccessArgs(), client);
    return client;
  }
}
