/*
 * Holds one public mutable set of strings, sha1s, for callers to fill and read.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class ArchiveCallback {
    public Set<String> sha1s = new HashSet<>();

}
