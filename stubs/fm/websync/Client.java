// In-memory replacement of the messaging client and its server (see README).
package fm.websync;

import fm.SingleAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Every client made in this JVM reaches the one in-memory server below, whatever its URL. Delivery
 * is synchronous, in order, on the publisher's thread.
 */
public class Client
{
  // The server: each channel's subscribers, in the order they subscribed, with their callbacks.
  private static HashMap<String, LinkedHashMap<Client, SingleAction<SubscribeReceiveArgs>>> __subscriptions = new HashMap<String, LinkedHashMap<Client, SingleAction<SubscribeReceiveArgs>>>();

  private UUID __instanceId = UUID.randomUUID();
  private HashMap<String, Object> __dynamicValues = new HashMap<String, Object>();
  private HashMap<String, Record> __boundRecords = new HashMap<String, Record>();

  public Client(String requestUrl) {
  }

  public UUID getInstanceId() {
    return __instanceId;
  }

  public HashMap<String, Record> getBoundRecords() {
    return __boundRecords;
  }

  public Object getDynamicValue(String key) {
    return __dynamicValues.get(key);
  }

  public void setDynamicValue(String key, Object value) {
    __dynamicValues.put(key, value);
  }

  public void unsetDynamicValue(String key) {
    __dynamicValues.remove(key);
  }

  public void subscribe(String channel, SingleAction<SubscribeReceiveArgs> onReceive) {
    if (!__subscriptions.containsKey(channel)) {
      __subscriptions.put(channel, new LinkedHashMap<Client, SingleAction<SubscribeReceiveArgs>>());
    }
    __subscriptions.get(channel).put(this, onReceive);
  }

  public void unsubscribe(String channel) {
    __subscriptions.get(channel).remove(this);
  }

  /**
   * Every subscriber of the channel receives the data and tag, then OnSuccess fires. A channel
   * name must start with '/', else OnFailure fires.
   */
  public void publish(PublishArgs args) {
    String channel = args.getChannel();
    if (!channel.startsWith("/")) {
      PublishFailureArgs failure = new PublishFailureArgs();
      failure.setException(new Exception("Invalid channel: " + channel));
      BaseOutputArgs.raise(args.getOnFailure(), failure, this);
      return;
    }
    Map<Client, SingleAction<SubscribeReceiveArgs>> subscribers = __subscriptions.getOrDefault(channel, new LinkedHashMap<Client, SingleAction<SubscribeReceiveArgs>>());
    for (Map.Entry<Client, SingleAction<SubscribeReceiveArgs>> subscriber : new ArrayList<Map.Entry<Client, SingleAction<SubscribeReceiveArgs>>>(subscribers.entrySet())) {
      SubscribeReceiveArgs receive = new SubscribeReceiveArgs(channel, args.getDataJson(), null, "memory", 0);
      receive.setTag(args.getTag());
      receive.setPublishingClient(this);
      BaseOutputArgs.raise(subscriber.getValue(), receive, subscriber.getKey());
    }
    BaseOutputArgs.raise(args.getOnSuccess(), new PublishSuccessArgs(), this);
  }
}
