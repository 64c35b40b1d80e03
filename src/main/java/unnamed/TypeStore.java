package unnamed;

import java.util.HashSet;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * The types a parser has analysed.
 */
final class TypeStore extends HashSet<ARType> {
}
