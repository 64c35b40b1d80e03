/*
 * Supplies the heap model of an AstPointerAnalysis. Array-length keys are built directly from the
 * instance key. Reflected field reads and writes, and object catalogs, are handed to the
 * analysis's key factory, used as an AstPointerKeyFactory.
 */
package unnamed;

import com.ibm.wala.cast.ipa.callgraph.AstHeapModel;
import com.ibm.wala.cast.ipa.callgraph.AstPointerKeyFactory;
import com.ibm.wala.ipa.modref.ArrayLengthKey;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import unnamed.AstPointerAnalysis.HeapModelBase;
import com.ibm.wala.ipa.callgraph.propagation.PointerKey;

import java.util.Iterator;

final class DelegatingHeapModel extends HeapModelBase implements AstHeapModel {
  private AstPointerAnalysis pointerAnalysis;

  DelegatingHeapModel(final AstPointerAnalysis pointerAnalysis) {
    // HeapModelBase is an inner class of AstPointerAnalysis, so its constructor needs an enclosing
    // instance; the qualified super call binds it to the given analysis.
    pointerAnalysis.super();
    this.pointerAnalysis = pointerAnalysis;
  }

  @Override
  public final PointerKey getPointerKeyForArrayLength(final InstanceKey key) {
    // A new key object is made on each call, wrapping the instance key whose array length it
    // stands for.
    return new ArrayLengthKey(key);
  }

  @Override
  public final Iterator<PointerKey> getPointerKeysForReflectedFieldWrite(final InstanceKey owner,
      final InstanceKey fieldKey) {
    // Assumes the pointer analysis's keyFactory implements AstPointerKeyFactory; otherwise this cast
    // throws.
    return ((AstPointerKeyFactory) pointerAnalysis.keyFactory).getPointerKeysForReflectedFieldWrite(owner, fieldKey);
  }

  @Override
  public final Iterator<PointerKey> getPointerKeysForReflectedFieldRead(final InstanceKey owner,
      final InstanceKey fieldKey) {
    // Reads go through the same key-factory cast as writes.
    return ((AstPointerKeyFactory) pointerAnalysis.keyFactory).getPointerKeysForReflectedFieldRead(owner, fieldKey);
  }

  @Override
  public final PointerKey getPointerKeyForObjectCatalog(final InstanceKey object) {
    return ((AstPointerKeyFactory) pointerAnalysis.keyFactory).getPointerKeyForObjectCatalog(object);
  }
}
