// In-memory replacement of the messaging client and its server (see README).
package fm.websync;

public abstract class BaseFailureArgs extends BaseOutputArgs
{
  private Exception __exception;

  public Exception getException() {
    return __exception;
  }

  public void setException(Exception value) {
    __exception = value;
  }
}
