// In-memory replacement of the messaging client and its server (see README).
package fm.websync;

public abstract class BaseInputArgs extends Extensible
{
  private String __requestUrl;
  private boolean __synchronous;

  public String getRequestUrl() {
    return __requestUrl;
  }

  public void setRequestUrl(String value) {
    __requestUrl = value;
  }

  public boolean getSynchronous() {
    return __synchronous;
  }

  public void setSynchronous(boolean value) {
    __synchronous = value;
  }
}
