/*
 * Keeps up to a fixed number of reusable instances in an array used as a stack: release pushes
 * onto the top, acquire pops the most recently released one, and an empty pool returns null.
 * Nothing here is synchronized.
 */
package app.pool;

public class ObjectPool<T> {

  public final Object[] objects;
  public int size;

  /**
   * Creates a new instance.
   *
   * @param maxPoolSize The max pool size.
   */
  public ObjectPool(int maxPoolSize) {
    // The argument becomes the array length and so the hard capacity.
    if (maxPoolSize <= 0) {
      throw new IllegalArgumentException("The max pool size must be > 0");
    }
    this.objects = new Object[maxPoolSize];
  }

  @SuppressWarnings("unchecked")
  public T acquire() {
    if (size > 0) {
      final int lastPooledIndex = size - 1;
      T instance = (T) objects[lastPooledIndex];
      objects[lastPooledIndex] = null;
      size--;
      return instance;
    }
    return null;
  }

  /**
   * A duplicate is detected by identity and throws. A full pool drops the instance and returns
   * false: with capacity 2, a third release returns false.
   */
  public boolean release(T instance) {
    if (isInPool(instance)) {
      throw new IllegalStateException("Already in the pool!");
    }
    if (size < objects.length) {
      objects[size] = instance;
      size++;
      return true;
    }
    return false;
  }

  private boolean isInPool(T instance) {
    for (int i = 0; i < size; i++) {
      if (objects[i] == instance) {
        return true;
      }
    }
    return false;
  }
}
