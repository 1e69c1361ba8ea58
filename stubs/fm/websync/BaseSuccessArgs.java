// In-memory replacement of the messaging client and its server (see README).
package fm.websync;

public abstract class BaseSuccessArgs extends BaseOutputArgs
{
}
