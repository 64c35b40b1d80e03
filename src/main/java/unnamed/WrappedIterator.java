package unnamed;

import com.ibm.wala.ssa.SSAAbstractInvokeInstruction;

import java.util.Iterator;

/**
 * Read-only view over an iterator of invoke instructions that hands out their call sites.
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
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object next() {
        // Every element must be an SSAAbstractInvokeInstruction; anything else throws ClassCastException.
        SSAAbstractInvokeInstruction invoke = (SSAAbstractInvokeInstruction)delegate.next();
        return invoke.getCallSite();
    }
}
