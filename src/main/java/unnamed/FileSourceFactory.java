/*
 * Turns a file URL into a BOM-stripping source for the named file.
 */
package unnamed;

import java.io.File;
import java.net.URL;

/**
 * Creates a BOM-stripping file source for a URL.
 */
public class FileSourceFactory
{
  public static FileSource create(final URL url, final String canonicalName) {
    final String fileStr = url.getFile().replaceAll("%5c",
        "/").replaceAll("%20", " ");
    final File javaFile = new File(fileStr);

    assert fileStr.endsWith(canonicalName) : new StringBuilder(
          String.valueOf(canonicalName)).append(
          " does not match file ").append(url.getFile())
          .toString();

    return new BomAwareFileSource(javaFile, canonicalName);
  }
}
