package unnamed;

import java.util.Iterator;

final class DelegatingAnalysis extends StateFactoryBase implements ReflectivePointerKeyFactory {
  private AnalysisFactory factory;

  DelegatingAnalysis(final AnalysisFactory m) {
    super(m);
    factory = m;
  }

  @Override
  public final PointerKey getInstancePointerKey(final InstanceKey key) {
    return new InstancePointerKey(key);
  }

  @Override
  public final Iterator<PointerKey> getWriteKeys(final InstanceKey owner,
      final InstanceKey staticKey) {
    // Assumes the factory's keyFactory implements ReflectivePointerKeyFactory; otherwise this cast
    // throws.
    return ((ReflectivePointerKeyFactory) factory.keyFactory).getWriteKeys(owner, staticKey);
  }

  @Override
  public final Iterator<PointerKey> getReadKeys(final InstanceKey owner,
      final InstanceKey salientKey) {
    return ((ReflectivePointerKeyFactory) factory.keyFactory).getReadKeys(owner, salientKey);
  }

  @Override
  public final PointerKey getCatalogKey(final InstanceKey salientKey) {
    return ((ReflectivePointerKeyFactory) factory.keyFactory).getCatalogKey(salientKey);
  }
}
