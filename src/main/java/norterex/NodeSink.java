package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the nodes and edges that scans make, for the scans that follow.
 */
interface NodeSink {
  void sink(@NotNull NodeInfo entry);
}
