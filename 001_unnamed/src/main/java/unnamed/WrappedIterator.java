package unnamed;

import java.util.Iterator;

/**
 * Read-only view over an iterator of ValueWrapper elements that hands out the unwrapped values.
 */
final class WrappedIterator implements Iterator {
    private HierarchyIndex owner;
    private final Iterator delegate;

    WrappedIterator(HierarchyIndex owner, Iterator iterator) {
        this.owner = owner;
        delegate = iterator;
    }

    @Override
    public final boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public final void remove() {
        // Removal is always refused, so iteration cannot change the underlying collection.
        throw new UnmodifiableException();
    }

    @Override
    public final Object next() {
        // Every element must be a ValueWrapper; anything else throws ClassCastException.
        ValueWrapper wrapper = (ValueWrapper)delegate.next();
        return wrapper.unwrap();
    }
}
