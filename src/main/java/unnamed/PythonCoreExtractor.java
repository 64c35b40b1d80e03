package unnamed;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The Python core library files extracted for the analysis; files under them may always be parsed.
 */
final class PythonCoreExtractor {
    static final PythonCoreExtractor instance = new PythonCoreExtractor();
    final Set<File> extractedFiles = new HashSet<>();
}
