// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

public abstract class PromiseBase
{
  /**
   * Resolves, with null, once every future has resolved; rejects at the first rejection.
   */
  public static <T> Future<T> all(Future<T>[] futures) {
    final Promise<T> promise = new Promise<T>();
    final int[] remaining = { futures.length };
    if (futures.length == 0) {
      promise.resolve(null);
    }
    for (Future<T> future : futures) {
      future.then(new IAction1<T>() {public void invoke(T result) {
        remaining[0]--;
        if (remaining[0] == 0) {
          promise.resolve(null);
        }
      }}, new IAction1<Exception>() {public void invoke(Exception ex) {
        if (promise.getState() == FutureState.Pending) {
          promise.reject(ex);
        }
      }});
    }
    return promise;
  }
}
