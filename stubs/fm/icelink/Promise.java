// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

/**
 * The future that its maker settles, through resolve or reject.
 */
public class Promise<T> extends Future<T>
{
}
