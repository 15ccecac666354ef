package norterex;

/**
 * Keeps the nodes and edges that scans make, for the scans that follow.
 */
interface NodeSink {
  /**
   * Called with each node as it is created, before its creator returns it.
   */
  void sink(NodeInfo entry);
}
