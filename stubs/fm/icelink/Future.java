// Stand-in of the peer-connection SDK (see README).
package fm.icelink;

import java.util.ArrayList;

/**
 * Settles once, resolved with a result or rejected with an exception. Callbacks added after it
 * settled run at once, on the caller's thread.
 */
public class Future<T>
{
  private FutureState __state = FutureState.Pending;
  private T __result;
  private Exception __exception;
  private ArrayList<IAction1<T>> __onResolve = new ArrayList<IAction1<T>>();
  private ArrayList<IAction1<Exception>> __onReject = new ArrayList<IAction1<Exception>>();

  public FutureState getState() {
    return __state;
  }

  public void resolve(T result) {
    settle(FutureState.Resolved);
    __result = result;
    for (IAction1<T> callback : __onResolve) {
      callback.invoke(result);
    }
  }

  public void reject(Exception exception) {
    settle(FutureState.Rejected);
    __exception = exception;
    for (IAction1<Exception> callback : __onReject) {
      callback.invoke(exception);
    }
  }

  private void settle(FutureState state) {
    if (__state != FutureState.Pending) {
      throw new IllegalStateException("Future is already " + __state + ".");
    }
    __state = state;
  }

  private void addCallbacks(IAction1<T> onResolve, IAction1<Exception> onReject) {
    if (__state == FutureState.Pending) {
      __onResolve.add(onResolve);
      __onReject.add(onReject);
    } else if (__state == FutureState.Resolved) {
      onResolve.invoke(__result);
    } else {
      onReject.invoke(__exception);
    }
  }

  /**
   * A rejection runs onReject, if any, then rejects the returned future with the same exception.
   */
  private static IAction1<Exception> passRejection(final IAction1<Exception> onReject, final Future<?> next) {
    return new IAction1<Exception>() {public void invoke(Exception ex) {
      if (onReject != null) {
        onReject.invoke(ex);
      }
      next.reject(ex);
    }};
  }

  public Future<T> then(final IAction1<T> onResolve, IAction1<Exception> onReject) {
    final Promise<T> next = new Promise<T>();
    addCallbacks(new IAction1<T>() {public void invoke(T result) {
      if (onResolve != null) {
        onResolve.invoke(result);
      }
      next.resolve(result);
    }}, passRejection(onReject, next));
    return next;
  }

  public <R> Future<R> then(final IFunction1<T, Future<R>> onResolve, IAction1<Exception> onReject) {
    final Promise<R> next = new Promise<R>();
    addCallbacks(new IAction1<T>() {public void invoke(T result) {
      onResolve.invoke(result).addCallbacks(new IAction1<R>() {public void invoke(R chained) {
        next.resolve(chained);
      }}, passRejection(null, next));
    }}, passRejection(onReject, next));
    return next;
  }

  public Future<T> then(IAction1<T> onResolve) {
    return then(onResolve, null);
  }

  public Future<T> fail(IAction1<Exception> onReject) {
    return then((IAction1<T>)null, onReject);
  }
}
