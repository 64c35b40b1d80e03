package unnamed;

import com.ibm.wala.cast.ipa.callgraph.AstHeapModel;
import com.ibm.wala.cast.ipa.callgraph.AstPointerKeyFactory;
import com.ibm.wala.ipa.modref.ArrayLengthKey;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import unnamed.AnalysisFactory.StateFactoryBase;
import com.ibm.wala.ipa.callgraph.propagation.PointerKey;

import java.util.Iterator;

final class DelegatingAnalysis extends StateFactoryBase implements AstHeapModel {
  private AnalysisFactory factory;

  DelegatingAnalysis(final AnalysisFactory m) {
    m.super();
    factory = m;
  }

  @Override
  public final PointerKey getPointerKeyForArrayLength(final InstanceKey key) {
    return new ArrayLengthKey(key);
  }

  @Override
  public final Iterator<PointerKey> getPointerKeysForReflectedFieldWrite(final InstanceKey owner,
      final InstanceKey staticKey) {
    // Assumes the factory's keyFactory implements AstPointerKeyFactory; otherwise this cast
    // throws.
    return ((AstPointerKeyFactory) factory.keyFactory).getPointerKeysForReflectedFieldWrite(owner, staticKey);
  }

  @Override
  public final Iterator<PointerKey> getPointerKeysForReflectedFieldRead(final InstanceKey owner,
      final InstanceKey salientKey) {
    return ((AstPointerKeyFactory) factory.keyFactory).getPointerKeysForReflectedFieldRead(owner, salientKey);
  }

  @Override
  public final PointerKey getPointerKeyForObjectCatalog(final InstanceKey salientKey) {
    return ((AstPointerKeyFactory) factory.keyFactory).getPointerKeyForObjectCatalog(salientKey);
  }
}
