package unnamed;

import android.support.v4.util.ArraySet;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A memory-light set for a handful of elements, kept in the support library's {@link ArraySet}.
 */
public class CompactSet<E> extends AbstractSet<E> {

    private final ArraySet<E> set = new ArraySet<>();

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
