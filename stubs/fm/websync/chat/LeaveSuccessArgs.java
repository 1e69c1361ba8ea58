// In-memory replacement of the messaging client and its server (see README).
package fm.websync.chat;

import fm.websync.BaseSuccessArgs;

public class LeaveSuccessArgs extends BaseSuccessArgs
{
}
