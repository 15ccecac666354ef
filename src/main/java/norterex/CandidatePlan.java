/*
 * Carries the parents left without a new edge, plus the incoming table edges grouped by parent
 * key.
 */
package norterex;

import java.util.List;
import java.util.Map;

class CandidatePlan {

    final List nodes;
    final Map edgesByNode;

    public CandidatePlan(List nodes, Map edgesByNode) {
        this.nodes = nodes;
        this.edgesByNode = edgesByNode;
    }
}
