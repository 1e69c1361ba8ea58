// In-memory replacement of the messaging client and its server (see README).
package fm.websync.chat;

import fm.websync.BaseFailureArgs;

public class JoinFailureArgs extends BaseFailureArgs
{
}
