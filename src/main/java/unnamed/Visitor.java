package unnamed;

import com.ibm.wala.ipa.callgraph.propagation.AbstractFieldPointerKey;

/**
 * Callback applied to instance-bound keys.
 */
public interface Visitor {
  /**
   * Handles one instance-bound key.
   * 
   * @param fieldKey
   *          The key to be handled.
   */
  void visit(AbstractFieldPointerKey fieldKey);
}
