/*
 * Carries the parents to link and, for each one, the edge buildLinks picked.
 */
package norterex;

import java.util.List;
import java.util.Map;

class LinkPlan {

    final List nodes;
    final Map linksByNode;

    public LinkPlan(List nodes, Map linksByNode) {
        this.nodes = nodes;
        this.linksByNode = linksByNode;
    }
}
