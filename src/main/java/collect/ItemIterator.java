package collect;

import java.util.Iterator;

/**
 * リストの要素を順にたどる
 */
public interface ItemIterator<E> extends Iterator<E> {
}
