/*
 * Runs both pool operations under one shared lock object, with capacity fixed at 12.
 */
package app.pool;

public final class SynchronizedObjectPool<T> extends ObjectPool<T> {

  public final Object lock = new Object();

  public SynchronizedObjectPool() {
    super(12);
  }

  @Override public final T acquire() {
    synchronized (lock) {
      return super.acquire();
    }
  }

  @Override public final boolean release(T instance) {
    synchronized (lock) {
      return super.release(instance);
    }
  }
}
