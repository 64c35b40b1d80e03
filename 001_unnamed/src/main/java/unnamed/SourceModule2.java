package unnamed;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * Represents a set of source entries under a single root.
 */
public class SourceModule2 extends SourceModuleBase {
  private final SourceRoot root;

  /**
   * Construction
   * 
   * @param name
   *          provides the root that all entries of this module are added under
   */
  private SourceModule2(final ModuleDescriptor name, final Collection<ClassInit> classInits) {
    super(classInits);
    // The root is created once and every entry of the module is added under it.
    root = name.createRoot();
  }

  /**
   * Adds all entries provided under the root.
   * 
   * @param files
   *          the entries to add
   * @param name
   *          provides the root that all entries will be assigned to
   */
  public SourceModule2(final SourceEntry[] files, final ModuleDescriptor name,
      final Collection<ClassInit> classInits) {
    this(name, classInits);

    // Entries are added in array order; a null array throws.
    for (final SourceEntry file : files) {
      addEntry(root, file);
    }
  }

  @Override
  public final ModuleNode getNode() {
    // This module has no node form, so both operations always throw.
    throw new UnimplementedException();
  }

  @Override
  public final void addFromFile(final SourceRoot table, final File file) {
    throw new UnimplementedException();
  }

  /**
   * Returns the root of this module; the given name is expected to be the
   * root's name.
   */
  @Override
  public final SourceRoot getRoot(final NameAtom name) {
    // Checked only with assertions on; otherwise any name returns the single root.
    assert name.equals(root.name);
    return root;
  }

  @Override
  public final Collection<SourceRoot> getRoots() {
    // Exactly one root, as an immutable set.
    return Collections.singleton(root);
  }

  @Override
  public String toString() {
    return new StringBuilder(String.valueOf(super
        .toString())).append("\n").append(root).append(": ")
        .append(describe(root)).toString();
  }
}
