// In-memory replacement of the messaging client and its server (see README).
package fm.websync;

import fm.SingleAction;
import java.util.Date;

public abstract class BaseOutputArgs extends Extensible
{
  private Client __client;
  private Date __timestamp;

  /**
   * Sets the client and the time on the args, then hands them to the action, if there is one.
   */
  public static <A extends BaseOutputArgs> void raise(SingleAction<A> action, A args, Client client) {
    args.setClient(client);
    args.setTimestamp(new Date());
    if (action != null) {
      action.invoke(args);
    }
  }

  public Client getClient() {
    return __client;
  }

  public void setClient(Client value) {
    __client = value;
  }

  public Date getTimestamp() {
    return __timestamp;
  }

  public void setTimestamp(Date value) {
    __timestamp = value;
  }
}
