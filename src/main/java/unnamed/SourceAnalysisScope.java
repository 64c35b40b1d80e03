package unnamed;

import com.ibm.wala.cast.loader.SingleClassLoaderFactory;
import com.ibm.wala.classLoader.ArrayClassLoader;
import com.ibm.wala.classLoader.Language;
import com.ibm.wala.classLoader.Module;
import com.ibm.wala.core.util.strings.Atom;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.types.ClassLoaderReference;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * Represents a set of source entries under a single root.
 */
public class SourceAnalysisScope extends AnalysisScope {
  private final ClassLoaderReference root;

  /**
   * Construction
   * 
   * @param loaderFactory
   *          provides the root that all entries of this module are added under
   */
  private SourceAnalysisScope(final SingleClassLoaderFactory loaderFactory, final Collection<Language> languages) {
    super(languages);
    // The root is created once and every entry of the module is added under it.
    root = loaderFactory.getTheReference();
  }

  /**
   * Adds all entries provided under the root.
   * 
   * @param modules
   *          the entries to add
   * @param loaderFactory
   *          provides the root that all entries will be assigned to
   */
  public SourceAnalysisScope(final Module[] modules, final SingleClassLoaderFactory loaderFactory,
      final Collection<Language> languages) {
    this(loaderFactory, languages);

    // Entries are added in array order; a null array throws.
    for (final Module module : modules) {
      addToScope(root, module);
    }
  }

  @Override
  public final ArrayClassLoader getArrayClassLoader() {
    // This scope has no array class loader and takes no class files, so both operations always throw.
    throw new UnsupportedOperationException();
  }

  @Override
  public final void addClassFileToScope(final ClassLoaderReference loader, final File file) {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the root of this module; the given name is expected to be the
   * root's name.
   */
  @Override
  public final ClassLoaderReference getLoader(final Atom name) {
    // Checked only with assertions on; otherwise any name returns the single root.
    assert name.equals(root.getName());
    return root;
  }

  @Override
  public final Collection<ClassLoaderReference> getLoaders() {
    // Exactly one root, as an immutable set.
    return Collections.singleton(root);
  }

  @Override
  public String toString() {
    return new StringBuilder(String.valueOf(super
        .toString())).append("\n").append(root).append(": ")
        .append(getModules(root)).toString();
  }
}
