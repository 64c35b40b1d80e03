/*
 * Pointer-key factory that passes local, return, static-field, instance-field and array-content
 * lookups straight to a delegate, and builds catalog and reflective field keys itself. A
 * reflective access whose field is a string constant resolves to the named instance field on the
 * owner's concrete type. Reflective reads always get, and reflective writes without such a field
 * get, a LocatedValue that pairs the owner with a ConcreteTypeKey for the field key's concrete
 * type.
 */
package unnamed;

import com.ibm.wala.cast.ipa.callgraph.AstPointerKeyFactory;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IField;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.propagation.ConcreteTypeKey;
import com.ibm.wala.ipa.callgraph.propagation.ConstantKey;
import com.ibm.wala.ipa.callgraph.propagation.FilteredPointerKey;
import com.ibm.wala.ipa.callgraph.propagation.FilteredPointerKey.TypeFilter;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import com.ibm.wala.ipa.callgraph.propagation.PointerKey;
import com.ibm.wala.ipa.callgraph.propagation.PointerKeyFactory;
import com.ibm.wala.util.collections.NonNullSingletonIterator;
import com.ibm.wala.core.util.strings.Atom;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Forwards most key lookups to the given delegate; catalog keys and the
 * reflective read and write keys are built here.
 */
public class ForwardingLookup implements AstPointerKeyFactory {
  private final PointerKeyFactory delegate;

  public ForwardingLookup(final PointerKeyFactory delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public final PointerKey getPointerKeyForLocal(final CGNode node, final int value)
  {
    return delegate.getPointerKeyForLocal(node, value);
  }

  @Override
  public final FilteredPointerKey getFilteredPointerKeyForLocal(final CGNode node, final int value, final TypeFilter filter)
  {
    return delegate.getFilteredPointerKeyForLocal(node, value, filter);
  }

  @Override
  public final PointerKey getPointerKeyForReturnValue(final CGNode node)
  {
    return delegate.getPointerKeyForReturnValue(node);
  }

  @Override
  public final PointerKey getPointerKeyForExceptionalReturnValue(final CGNode node)
  {
    return delegate.getPointerKeyForExceptionalReturnValue(node);
  }

  @Override
  public final PointerKey getPointerKeyForStaticField(final IField field) {
    return delegate.getPointerKeyForStaticField(field);
  }

  @Override
  public PointerKey getPointerKeyForObjectCatalog(final InstanceKey key) {
    // A new key is made on each call, but CatalogKey equality by owner makes all of them one key
    // to the solver.
    return new CatalogKey(key);
  }

  @Override
  public PointerKey getPointerKeyForInstanceField(final InstanceKey owner, final IField field) {
    return delegate.getPointerKeyForInstanceField(owner, field);
  }

  @Override
  public PointerKey getPointerKeyForArrayContents(final InstanceKey owner) {
    return delegate.getPointerKeyForArrayContents(owner);
  }

  @Override
  public Iterator<PointerKey> getPointerKeysForReflectedFieldRead(final InstanceKey owner, final InstanceKey field) {
    // A read may return two keys: first the named field, when the field is a string constant, and
    // then the LocatedValue, which every read includes.
    final List<PointerKey> keys = new LinkedList<PointerKey>();

    if (field instanceof ConstantKey) {
      final PointerKey alternate = fieldKeyFor(owner, (ConstantKey) field);
      if (alternate != null) {
				keys.add(alternate);
			}
    }

    // The reference is a ConcreteTypeKey of the field key's type, so reflective reads on one owner
    // whose field keys share a concrete type all share this key.
    keys.add(LocatedValue.of(new ConcreteTypeKey(keyOf(field)), owner));
    return keys.iterator();
  }

  protected IClass keyOf(final InstanceKey base) {
    return base.getConcreteType();
  }

  /**
   * Only a String constant names a field; any other constant value gives null, so callers fall
   * back to the LocatedValue.
   */
  protected PointerKey fieldKeyFor(final InstanceKey owner, final ConstantKey<?> fieldName){
    final Object name = fieldName.getValue();
    if(name instanceof String)
      return getPointerKeyForInstanceField(owner, owner.getConcreteType().getField(Atom.findOrCreateUnicodeAtom((String)name)));
    return null;
  }

  @Override
  public Iterator<PointerKey> getPointerKeysForReflectedFieldWrite(final InstanceKey owner, final InstanceKey field) {
    // A write goes to exactly one key: the named field when there is one, otherwise the
    // LocatedValue, unlike a read, which gets both.
    if(field instanceof ConstantKey) {
      final PointerKey alternate = fieldKeyFor(owner, (ConstantKey)field);
      if (alternate != null) {
        return new NonNullSingletonIterator<PointerKey>(alternate);
      }
    }
    final LocatedValue key = LocatedValue.of(new ConcreteTypeKey(keyOf(field)), owner);
    return new NonNullSingletonIterator<PointerKey>(key);
  }
}
