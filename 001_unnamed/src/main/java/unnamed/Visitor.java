package unnamed;

/**
 * Callback applied to instance-bound keys.
 */
public interface Visitor {
  /**
   * Handles one instance-bound key.
   * 
   * @param v
   *          The key to be handled.
   */
  void visit(InstanceBoundKey v);
}
