package unnamed;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Forwards most key lookups to the given delegate; catalog keys and the
 * reflective read and write keys are built here.
 */
public class ForwardingLookup implements ReflectivePointerKeyFactory {
  private final PointerKeyFactory delegate;

  public ForwardingLookup(final PointerKeyFactory delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public final PointerKey getLocalKey(final CallGraphNode node, final int value)
  {
    // Plain local, return, exception, static and field keys come straight from the delegate.
    return delegate.getLocalKey(node, value);
  }

  @Override
  public final FilteredKey getFilteredLocalKey(final CallGraphNode node, final int value, final KeyFilter field)
  {
    return delegate.getFilteredLocalKey(node, value, field);
  }

  @Override
  public final PointerKey getReturnKey(final CallGraphNode node)
  {
    return delegate.getReturnKey(node);
  }

  @Override
  public final PointerKey getExceptionKey(final CallGraphNode node)
  {
    return delegate.getExceptionKey(node);
  }

  @Override
  public final PointerKey getStaticFieldKey(final FieldRef cst) {
    return delegate.getStaticFieldKey(cst);
  }

  @Override
  public PointerKey getCatalogKey(final InstanceKey key) {
    // A new key per call; CatalogKey equality by owner makes repeated calls interchangeable.
    return new CatalogKey(key);
  }

  @Override
  public PointerKey getFieldKey(final InstanceKey owner, final FieldRef index) {
    return delegate.getFieldKey(owner, index);
  }

  @Override
  public PointerKey getArrayContentsKey(final InstanceKey owner) {
    return delegate.getArrayContentsKey(owner);
  }

  @Override
  public Iterator<PointerKey> getReadKeys(final InstanceKey owner, final InstanceKey field) {
    final List<PointerKey> l = new LinkedList<PointerKey>();

    // A constant string field name can also resolve to a declared field key, which is then
    // returned ahead of the generic key.
    if (field instanceof ConstantKey) {
      final PointerKey alternate = fieldKeyFor(owner, (ConstantKey) field);
      if (alternate != null) {
				l.add(alternate);
			}
    }

    // The generic key on the field value's type is always included, so reads see both forms.
    l.add(LocatedValue.of(new TypeKey(keyOf(field)), owner));
    return l.iterator();
  }

  protected GraphMethod keyOf(final InstanceKey base) {
    // Subclasses may override this to choose another type for the generic key.
    return base.getGraphMethod();
  }

  protected PointerKey fieldKeyFor(final InstanceKey owner, final ConstantKey<?> suffix){
    final Object index = suffix.value;
    // Only string constants map to a named field; any other constant gives null, and only the
    // generic key is used.
    if(index instanceof String)
      return getFieldKey(owner, owner.getGraphMethod().getField(NameAtom.of((String)index)));
    return null;
  }

  @Override
  public Iterator<PointerKey> getWriteKeys(final InstanceKey owner, final InstanceKey field) {
    // Writes go to one key: the declared field if there is one, otherwise the generic key.
    if(field instanceof ConstantKey) {
      final PointerKey alternate = fieldKeyFor(owner, (ConstantKey)field);
      if (alternate != null) {
        return new SingletonIterator<PointerKey>(alternate);
      }
    }
    final LocatedValue v = LocatedValue.of(new TypeKey(keyOf(field)), owner);
    return new SingletonIterator<PointerKey>(v);
  }
}
