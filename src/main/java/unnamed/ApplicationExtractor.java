/*
 * Implementations turn an application archive into a path paired with a Boolean.
 */
package unnamed;

import java.nio.file.Path;
import java.util.Map;

public interface ApplicationExtractor {
    void prepare(Map<Path, String> sha1s);
    Pair<Path, Boolean> extract(Map<Path, String> sha1s);
}
