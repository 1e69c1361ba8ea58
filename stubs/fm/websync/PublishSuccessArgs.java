// In-memory replacement of the messaging client and its server (see README).
package fm.websync;

public class PublishSuccessArgs extends BaseSuccessArgs
{
}
