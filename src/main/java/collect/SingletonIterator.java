/*
 * Iterates over exactly one element. hasNext stays true until next has returned the element once,
 * and after that next throws NoSuchElementException.
 */
package collect;

import java.util.NoSuchElementException;

/**
 * 1要素だけをたどる(done は要素を返した後に true)
 */
public final class SingletonIterator<E> implements ItemIterator<E> {
    public final E element;
    public boolean done = false;

    public SingletonIterator(E element) {
        this.element = element;
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public E next() {
        if (done) {
            throw new NoSuchElementException();
        }
        // done is set before the return, so a second call throws even when the element itself is
        // null.
        done = true;
        return element;
    }
}
