package norterex;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Renders laid-out rows as text, one line a row: the columns ('*' the node, '|' an edge going
 * straight down, '/' or '\' one that came from a column to the right or left, ':' a broken one),
 * then the commit's label. Verbose adds the commit's parents in parentheses, each edge in the
 * row's columns as COLUMN:CHILD>PARENT ("..." after it: it breaks below; before it: it resumes
 * here), and each edge that joins another here as CHILD>PARENT->COLUMN ("~>": bent from its lane).
 */
public final class GraphDump {

    private GraphDump() {
    }

    @NotNull
    public static List<String> render(@NotNull List rows, @NotNull CommitGraph source, @NotNull Function labeler, boolean verbose) {
        int width = 0;
        for (GraphRowEntry entry : (List<GraphRowEntry>) rows) {
            // The width covers every node column and every table lane, so the picture index below
            // never overflows.
            width = Math.max(width, entry.node().column() + 1);
            for (GraphEdge edge : (List<GraphEdge>) entry.node().edges()) {
                Integer lane = edge.tableLane(entry.node().row());
                width = Math.max(width, lane != null ? lane + 1 : 0);
            }
        }

        List<String> lines = new ArrayList<>();
        for (GraphRowEntry entry : (List<GraphRowEntry>) rows) {
            GraphNode node = entry.node();
            int row = node.row();
            char[] picture = new char[width];
            Arrays.fill(picture, ' ');
            StringBuilder edges = new StringBuilder();
            for (GraphEdge edge : (List<GraphEdge>) node.edges()) {
                String name = labeler.apply(edge.childKey()) + ">" + labeler.apply(edge.parentKey());
                Integer lane = edge.tableLane(row);
                // Outside the row's table, the edge shows only in its end row, as the place where
                // it joins another edge.
                if (lane == null) {
                    if (edge.endRow() == row) {
                        edges.append(' ').append(name).append(edge.isBent() ? "~>" : "->").append(edge.laneIn(row));
                    }
                    continue;
                }
                // The column above is the parent node's column if that node sits in the row just
                // above. Otherwise it is the edge's table lane there.
                Integer above = edge.parent().row() == row - 1 ? Integer.valueOf(edge.parent().column()) : edge.tableLane(row - 1);
                // The slash shows where the edge came from. For example, above 1 and lane 2 give
                // '\', while above 3 and lane 2 give '/'.
                picture[lane] = !edge.isMerged() ? ':' : above == null || above.equals(lane) ? '|' : above < lane ? '\\' : '/';
                // A resume row gets "..." before the edge, and a break row gets it after.
                edges.append(' ').append(edge.row() != null && edge.row() == row ? "..." : "").append(lane).append(':').append(name)
                    .append(edge.fixedRow() != null && edge.fixedRow() == row ? "..." : "");
            }
            // The node is drawn last, so it wins over any edge in its column.
            picture[node.column()] = '*';
            String line = new String(picture) + "  " + labeler.apply(node.key());
            if (verbose) {
                List<String> parents = new ArrayList<>();
                for (Object parent : source.parents(node.key())) {
                    parents.add(String.valueOf(labeler.apply(parent)));
                }
                line += " (" + String.join(" ", parents) + ")" + edges;
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * Writes the lines, each after its row number if numbered.
     */
    public static void print(@NotNull List<String> lines, @NotNull PrintWriter out, boolean numbered) {
        for (int k = 0; k < lines.size(); k++) {
            // Row numbers start at 0 and are right-aligned in four places.
            out.println(numbered ? String.format("%4d %s", k, lines.get(k)) : lines.get(k));
        }
        out.flush();
    }
}
