/*
 * Wraps a single concrete type as an instance key. The key reports no creation sites and always
 * prints the same label, so the type is the only data one instance carries.
 */
package unnamed;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.NewSiteReference;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import com.ibm.wala.util.collections.EmptyIterator;
import com.ibm.wala.util.collections.Pair;
import java.util.Iterator;

/**
 * Instance key for the global object.
 */
public final class GlobalObjectKey implements InstanceKey {
  /**
   * Set once in the constructor and returned unchanged by getConcreteType.
   */
  private final IClass concreteType;

  /**
   * Constructor.
   */
  public GlobalObjectKey(final IClass concreteType) {
    this.concreteType = concreteType;
  }

  // ----------- InstanceKey -----------

  @Override
  public final IClass getConcreteType() {
    // All global-object keys share this toString; equality is the inherited one.
    return concreteType;
  }

  @Override
  public final Iterator<Pair<CGNode, NewSiteReference>> getCreationSites(final CallGraph graph) {
    // No allocation site is recorded, so any creation-site query gets an empty iterator whatever
    // call graph is passed.
    return EmptyIterator.instance();
  }

  @Override
  public final String toString() {
    return "Global Object";
  }
}
