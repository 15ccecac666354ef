package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A comparison of two sides: it compares their lines and, for each changed block, the changes
 * inside its lines, and hands the result to its view state; the completion handler is told after
 * each comparison. A subclass decides when a comparison may run and reads the sides.
 */
public abstract class DiffBase {
    private static final Log LOG = LogFactory.getLog("norterex.diff");
    private final DiffInput leftInput;
    private final DiffInput rightInput;
    private final String name;
    private final DiffFilter filter;
    private final DiffOptions options;
    private final DiffSettings settings;
    private final CompletionHandler handler;
    private final DiffRepository context;
    private final TaskRunner executor;
    private final DiffViewState viewState = new DiffViewState();
    /**
     * This is null when the subclass makes no helper; refresh then compares directly.
     */
    private DiffHelper helper;

    /**
     * The description, history and preferences are for a view of the comparison.
     */
    protected DiffBase(@NotNull DiffInput leftInput, @NotNull DiffInput rightInput, @NotNull String name, @NotNull String description, @NotNull DiffFilter filter, @NotNull DiffOptions options, @NotNull FileHistory history, @NotNull DiffSettings settings, @NotNull CompletionHandler handler, @NotNull DiffRepository context, @NotNull Preferences prefs, @NotNull TaskRunner executor) {
        this.leftInput = leftInput;
        this.rightInput = rightInput;
        this.name = name;
        this.filter = filter;
        this.options = options;
        this.settings = settings;
        this.handler = handler;
        this.context = context;
        this.executor = executor;
    }

    @Nullable
    protected abstract DiffHelper createHelper();

    @NotNull
    protected abstract ExecutionState getState();

    protected abstract void runWhenReady(@NotNull Runnable whenDone);

    protected abstract boolean compareFiles(@NotNull DiffInput leftInput, @NotNull DiffInput rightInput, @Nullable DiffFilter filter, @NotNull ContentHandler handler);

    /**
     * Creates the helper and runs the first comparison; a subclass calls it once it is set up.
     */
    protected final void initialize() {
        // The helper is created before the first comparison, so that every later refresh goes
        // through it.
        helper = createHelper();
        refreshDiff();
    }

    /**
     * Compares again, through the helper if there is one.
     */
    public void refresh() {
        if (helper != null) {
            helper.refresh();
        } else {
            refreshDiff();
        }
    }

    /**
     * Compares again once the comparison may run.
     */
    public void refreshDiff() {
        runWhenReady(() -> {
            // Results go to viewState. The handler is told after every comparison, whatever
            // compareFiles returns.
            compareFiles(leftInput, rightInput, filter, viewState);
            handler.completed();
        });
    }

    /**
     * Hands both sides' lines to handler and, when both are available, their changed line blocks
     * with the inner-line changes of those that have lines on both sides.
     */
    protected void applyResults(@NotNull DiffResult left, boolean needLeft, @NotNull DiffResult right, boolean needRight, @NotNull ContentHandler handler) {
        List leftLines = left.getLines();
        List rightLines = right.getLines();
        // Lines are handed over even when one side is missing, so the side that was read can still
        // be shown.
        handler.setContents(leftLines, needLeft, rightLines, needRight);
        // A side that could not be read has null lines, and then no blocks are computed.
        if (leftLines == null || rightLines == null) {
            return;
        }
        // One map serves both sides and both key kinds, so equal strings always get equal ids. For
        // example, "a b\n" and "ab" share the canonical key "ab".
        Map ids = new HashMap();
        DiffGraph graph = new DiffGraph(keys(leftLines, false, ids), keys(rightLines, false, ids), keys(leftLines, true, ids), keys(rightLines, true, ids));
        ProgressMonitor monitor = new ProgressMonitor();
        DiffComparator comparator = options.createComparator();
        try {
            // The line diff's listener has no comparator, so only cancelling the monitor bounds
            // its steps. Blocks are compacted before the inner-line comparison.
            for (DiffBlock block : (List<DiffBlock>) BlockRefiner.compact(DiffAlgorithm.diff(graph, new DiffGraphWalker(graph), settings, new DiffProgressListener(null, monitor)))) {
                DiffResult innerLine = null;
                // Only blocks with lines on both sides are compared inside. Pure insertions and
                // deletions get null.
                if (block.leftNormalCount() > 0 && block.rightNormalCount() > 0) {
                    // Ends are inclusive, hence the + 1 for subList's exclusive end.
                    innerLine = comparator.compare(leftLines.subList(block.leftStart(), block.leftEnd() + 1), rightLines.subList(block.rightStart(), block.rightEnd() + 1), true, monitor);
                }
                handler.addBlock(block, innerLine);
            }
        }
        catch (DiffCancelledException e) {
            LOG.debug("Comparison of " + name + " cancelled");
        }
    }

    /**
     * A key for each line without its ending, without any whitespace for canonical keys.
     */
    private static int[] keys(List lines, boolean canonical, Map ids) {
        int[] keys = new int[lines.size()];
        for (int index = 0; index < keys.length; index++) {
            String line = (String) lines.get(index);
            // Exact keys drop only \r and \n, while canonical keys drop all whitespace. So "a
            // b\r\n" and "ab\n" match only canonically.
            String key = canonical ? line.replaceAll("\\s", "") : line.replaceAll("[\r\n]", "");
            // Ids count up from 0 in order of first appearance.
            keys[index] = (Integer) ids.computeIfAbsent(key, k -> ids.size());
        }
        return keys;
    }

    @NotNull
    public ProgressListener getProgressListener() {
        return context.getProgressListener();
    }

    @NotNull
    public DiffViewState getViewState() {
        return viewState;
    }

    /**
     * The active shell of this thread's display, if any.
     */
    @Nullable
    protected Shell getParentShell() {
        Display display = Display.getCurrent();
        return display != null ? display.getActiveShell() : null;
    }

    @NotNull
    DiffInput getLeftInput() {
        return leftInput;
    }

    @NotNull
    DiffInput getRightInput() {
        return rightInput;
    }

    @NotNull
    TaskRunner getExecutor() {
        return executor;
    }
}
