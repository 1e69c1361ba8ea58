// In-memory replacement of the messaging client and its server (see README).
package fm.websync;

import java.util.HashMap;

/**
 * The base of every args class: the caller's dynamic properties and the message extensions.
 */
public abstract class Extensible
{
  private HashMap<String, Object> __dynamicProperties = new HashMap<String, Object>();
  private HashMap<String, Object> __extensions = new HashMap<String, Object>();

  public HashMap<String, Object> getDynamicProperties() {
    return __dynamicProperties;
  }

  public void setDynamicProperties(HashMap<String, Object> value) {
    __dynamicProperties = value;
  }

  public void copyExtensions(Extensible source) {
    __extensions.putAll(source.__extensions);
  }
}
