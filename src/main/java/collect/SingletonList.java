/*
 * Fixed-size list of one element. get accepts only index 0 and size is always 1. itemIterator
 * hands the element to a fresh SingletonIterator on every call. Mutators inherited from
 * AbstractList throw UnsupportedOperationException.
 */
package collect;

import java.util.AbstractList;

/**
 * 1要素だけのリスト
 */
public final class SingletonList<E> extends AbstractList<E> {
    public final E element;

    public SingletonList(E element) {
        this.element = element;
    }

    @Override
    public E get(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Index: " + index);
        }
        return element;
    }

    @Override
    public int size() {
        return 1;
    }

    public ItemIterator<E> itemIterator() {
        return new SingletonIterator<>(element);
    }
}
