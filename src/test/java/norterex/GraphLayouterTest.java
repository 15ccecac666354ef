/*
 * Tests how GraphLayouter assigns lanes to commits and edges, including edges broken off and
 * resumed further down, and how it writes numbered dump files. Graphs come either from real
 * repositories built by a bash script or from lines written by hand. layout() checks structural
 * rules on every row, and each test then asserts particular lanes and rows by commit name through
 * the named map. The dump test loads fresh copies of the classes in a separate loader.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphLayouterTest {
  private static final LayoutOptions SHORT = new LayoutOptions(6, 2, 0, 24, false);

  @TempDir
  Path dir;
  /**
   * Maps each commit's subject, or its hand-written name, to its node; each layout call adds its
   * own names. lane and edge look nodes up here.
   */
  private final Map<String, GraphNode> named = new HashMap<>();

  /** Lines "SUBJECT ID PARENT..." of a repository that the script makes. */
  private List<String> git(String script, String range) throws Exception {
    // c makes an empty commit with its first argument as message, and each commit's committer time
    // is one second later than the last, so the topological log order doesn't depend on the clock.
    // Every call uses a fresh temporary subdirectory.
    Process git = new ProcessBuilder("bash", "-ec", "(git init -q -b main; git config user.email t@t; git config user.name t; c() { n=$((n+1));"
      + " GIT_COMMITTER_DATE=\"$((1000000000+n)) +0000\" git commit -q --allow-empty -m $1; }; " + script
      + ") >/dev/null; git log --topo-order --format='%s %H %P' " + range).directory(Files.createTempDirectory(dir, "").toFile()).start();
    // -e stops bash at the first failing command, so a non-zero exit means the script broke.
    assertEquals(0, git.waitFor());
    return new String(git.getInputStream().readAllBytes()).lines().toList();
  }

  /** Lays out and checks each row's columns and node lane, and each edge from child to parent row. */
  private void layout(LayoutOptions options, List<String> lines) {
    CommitGraph graph = new CommitGraph();
    for (String line : lines) {
      String[] words = line.split(" ");
      // Each line is subject, id, then parent ids. The graph receives the id with its parents, and
      // the subject names the resulting node.
      graph.add(words[1], List.of(words).subList(2, words.length));
      named.put(words[0], graph.node(words[1]));
    }
    RowBuffer buffer = new RowBuffer(graph);
    new GraphLayouter(graph, options, new NodeInfoProvider(graph)).layout(buffer);
    List<GraphRowEntry> rows = buffer.laidOut();
    for (GraphRowEntry entry : rows) {
      GraphNode node = entry.node();
      Set<Integer> taken = new HashSet<>();
      // In each row no two edges share a table lane. Each edge's child() sits at or after this row
      // unless that node isn't placed, and the node's own column is used only by an edge whose
      // child() is the node itself.
      for (GraphEdge edge : (List<GraphEdge>) node.edges()) {
        Integer lane = edge.tableLane(node.row());
        assertTrue(lane == null || taken.add(lane) && (edge.child().row() >= node.row() || !edge.child().isPlaced()) && (lane != node.column() || edge.child() == node));
      }
      // For each parent, walks the rows from just below the node to the parent's row and finds the
      // edge whose parent() is this node and child() is that parent. Where that edge has no lane
      // in a row, the check follows its link. An edge must hold a lane in exactly the rows outside
      // its broken stretch, the stretch lying strictly between fixedRow and row.
      for (Object key : graph.parents(node.key())) {
        GraphNode parent = graph.node(key);
        GraphEdge edge = null;
        for (int row = node.row() + 1; row <= parent.row(); row++) {
          for (GraphEdge next : (List<GraphEdge>) rows.get(row).node().edges()) {
            edge = edge == null && next.parent() == node && next.child() == parent ? next : edge;
          }
          edge = edge.laneIn(row) == null && edge.link != null ? edge.link : edge;
          boolean broken = edge.fixedRow() != null && edge.fixedRow() < row && row < edge.row();
          assertNotEquals(broken, edge.laneIn(row) != null);
        }
        // A parent outside the loaded rows has a negative row. Otherwise the edge must arrive in
        // the parent's column.
        assertTrue(parent.row() < 0 || edge.laneIn(parent.row()) == parent.column());
      }
    }
    // Every input line yields exactly one laid-out row.
    assertEquals(lines.size(), rows.size());
  }

  private void layout(LayoutOptions options, String... lines) {
    // Hand-written lines read "ID PARENT..."; the id is repeated in front to serve as the subject.
    layout(options, Arrays.stream(lines).map(line -> line.split(" ")[0] + " " + line).toList());
  }

  private int lane(String name) {
    return named.get(name).column();
  }

  /**
   * Finds the edge whose parent() is the first named node and child() the second, the same pairing
   * layout() checks. The last match wins, and null means none.
   */
  private GraphEdge edge(String child, String parent) {
    GraphEdge found = null;
    for (GraphEdge edge : (List<GraphEdge>) named.get(child).edges()) {
      found = edge.parent() == named.get(child) && edge.child() == named.get(parent) ? edge : found;
    }
    return found;
  }

  @Test
  void laysOutGraphsOfRepositories() throws Exception {
    // A straight history stays in lane 0.
    layout(SHORT, git("c a; c b; c c", ""));
    assertEquals(List.of(0, 0, 0), List.of(lane("a"), lane("b"), lane("c")));
    // In a --no-ff merge, the merge and the main line keep lane 0 while the feature commits take
    // lane 1.
    String merged = "c a; git checkout -qb f; c f1; c f2; git checkout -q main; c m1; git merge -q --no-ff f -m m";
    layout(SHORT, git(merged, ""));
    assertEquals(List.of(0, 1, 1, 0, 0), List.of(lane("m"), lane("f2"), lane("f1"), lane("m1"), lane("a")));
    layout(SHORT, git("c a; git checkout -qb x; c x1; c x2; git checkout -q main; c y1; c y2", "--all"));
    assertNotEquals(lane("x2"), lane("y2"));
    // An octopus merge places its first, second and third parents in lanes 0, 1 and 2.
    layout(SHORT, git("c a; for o in o1 o2; do git checkout -qb $o main; c $o; done; git checkout -q main; c m1; git merge -q o1 o2 -m m", ""));
    assertEquals(List.of(0, 1, 2), List.of(lane("m1"), lane("o1"), lane("o2")));
    // l1 branches off main~7, so its edge to a is long and gets broken: fixed at row 2 and resumed
    // at row 6.
    layout(SHORT, git("c a; for i in 1 2 3 4 5 6 7; do c m$i; done; git checkout -qb l main~7; c l1", "--all"));
    assertEquals(List.of(2, 6), List.of(edge("l1", "a").fixedRow(), edge("l1", "a").row()));
    // With -n3 the log stops early, and f1's first edge leads to a node outside the loaded rows,
    // whose row is negative.
    layout(SHORT, git(merged, "-n3"));
    assertTrue(((GraphEdge) named.get("f1").edges().get(0)).child().row() < 0);
    // A parent listed before its child makes layout throw LayoutException.
    assertThrows(LayoutException.class, () -> layout(SHORT, "b", "a b", "c"));
  }

  @Test
  void brokenEdgeResumesAndTakesInTheParentsOtherChildren() {
    // x's edge to p is broken, fixed at row 3 and resumed at row 7, with no lane at row 4. z's
    // edge to p links into it, and p ends in lane 0.
    layout(SHORT, "m0 m1", "x p", "m1 m2", "m2 m3", "m3 m4", "m4 m5", "m5 m6", "m6 z", "z p", "p");
    GraphEdge broken = edge("x", "p");
    assertEquals(List.of(3, 7), List.of(broken.fixedRow(), broken.row()));
    assertNull(broken.tableLane(4));
    assertSame(broken, edge("z", "p").link);
    assertEquals(0, lane("p"));
  }

  @Test
  void mergeEdgesFollowParentOrderAndLinesTheirOffsets() {
    layout(SHORT, "s c", "m f c", "f g", "g c", "c");
    // At row 2, f sits in lane 2, m's edge to c in lane 3, s's edge to c in lane 4, and g takes
    // lane 5.
    assertEquals(List.of(2, 3, 4, 5), List.of(lane("f"), edge("m", "c").tableLane(2), edge("s", "c").tableLane(2), lane("g")));
  }

  @Test
  void nodeTakesItsEdgesLaneElseTheFirstFreeOne() {
    layout(SHORT, "a c", "b d", "c", "e d", "d");
    // c takes the lane of a's edge, b the next one, and e and d both end in lane 0.
    assertEquals(List.of(0, 1, 0, 0, 0), List.of(lane("a"), lane("b"), lane("c"), lane("e"), lane("d")));
  }

  @Test
  void resumedEdgeGoesLeftOfLinesFurtherRight() {
    layout(new LayoutOptions(6, 2, 0, 1, false), "x p", "y y1", "y1 y2", "y2 y3", "y3 y4", "y4 y5", "y5 y6", "y6 y7", "y7", "p");
    // With the fourth option lowered to 1, x's edge to p is in lane 0 at row 7, left of y6 in lane
    // 1.
    assertEquals(List.of(0, 1), List.of(edge("x", "p").tableLane(7), lane("y6")));
  }

  /** Loaded on its own by dump(), so that GraphLayouter reads log.graph.debugDir again. */
  public static class Chain {
    /**
     * Builds a chain in which each commit's single parent is the next one and the last is a root,
     * then lays it out with default options. The parameter is Integer to match dump's reflective
     * lookup.
     */
    public static void layout(Integer rows) {
      CommitGraph graph = new CommitGraph();
      for (int k = 0; k < rows; k++) {
        graph.add("c" + k, k + 1 < rows ? List.of("c" + (k + 1)) : List.of());
      }
      new GraphLayouter(graph, new LayoutOptions(), new NodeInfoProvider(graph)).layout(new RowBuffer(graph));
    }
  }

  /**
   * Points log.graph.debugDir at target and runs Chain through a loader whose parent is the
   * platform loader, so that loader supplies its own copies of Chain and GraphLayouter. Returns
   * the file names in target sorted, or an empty list when the directory doesn't exist and list()
   * gives null.
   */
  private List<String> dump(Path target, int rows) throws Exception {
    System.setProperty("log.graph.debugDir", target.toString());
    URL[] urls = {GraphLayouter.class.getProtectionDomain().getCodeSource().getLocation(), Chain.class.getProtectionDomain().getCodeSource().getLocation()};
    try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
      loader.loadClass(Chain.class.getName()).getMethod("layout", Integer.class).invoke(null, rows);
    } finally {
      // Clearing in finally keeps the property from reaching later loads, even when the layout
      // throws.
      System.clearProperty("log.graph.debugDir");
    }
    String[] names = target.toFile().list();
    return names == null ? List.of() : Arrays.stream(names).sorted().toList();
  }

  @Test
  void writesNumberedDumpsUpTo250RowsAndOnlyLogsFailures() throws Exception {
    Path small = Files.createDirectory(dir.resolve("small"));
    // Three rows give an initialization dump plus row-done dumps numbered 2 and 3, and the
    // numbered names sort in the order they were written.
    assertEquals(List.of("0.1.initialization.0.txt", "0.2.row-done.2.txt", "0.3.row-done.3.txt"), dump(small, 3));
    assertEquals(List.of("   0 *  c0 (c1)", "   1 *  c1 (c2) 0:c0>c1", "   2 *  c2 () 0:c1>c2"), Files.readAllLines(small.resolve("0.3.row-done.3.txt")));
    List<String> names = dump(Files.createDirectory(dir.resolve("big")), 260);
    // 260 rows stop at 250 files, and row 250's dump is among them.
    assertEquals(250, names.size());
    assertTrue(names.contains("0.250.row-done.250.txt"));
    List<Object> errors = new ArrayList<>();
    Logger logger = Logger.getLogger("sc.log.graph");
    // With a directory that doesn't exist no file appears. The filter captures the three failure
    // records without publishing them.
    logger.setFilter(record -> !errors.add(record));
    try {
      assertEquals(List.of(), dump(dir.resolve("missing"), 3));
    } finally {
      logger.setFilter(null);
    }
    assertEquals(3, errors.size());
  }
}
