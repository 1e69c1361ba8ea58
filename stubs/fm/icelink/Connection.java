// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

public class Connection extends ConnectionBase<Connection>
{
}
