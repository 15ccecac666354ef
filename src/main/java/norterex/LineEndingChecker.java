package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks the line endings of a comparison's editable side: it loads that file in the
 * background, meanwhile the comparison is pending; once loaded, the comparisons that waited run,
 * and its lines whose ending differs from the file's own can be highlighted. When the file can't
 * be read, the check fails and no comparison runs.
 */
final class LineEndingChecker extends DiffHelper {
    private static final Log LOG = LogFactory.getLog("norterex.diff.lineendings");
    private final DiffBase diff;
    private final ProgressListener progress;
    private final DiffHelper refresher;
    private final List waiting = new ArrayList();
    private boolean pending;
    private boolean failed;
    private boolean active;

    LineEndingChecker(@NotNull DiffBase diff, @NotNull ProgressListener progress) {
        this.diff = diff;
        this.progress = progress;
        this.refresher = new DiffRefresher(diff);
        check();
    }

    private void check() {
        // The left side's file if it has one, else the right side's; only that one is checked.
        FileContents contents = diff.getLeftInput().getFileContents() != null ? diff.getLeftInput().getFileContents() : diff.getRightInput().getFileContents();
        // Reset under the lock before loading starts, so runWhenReady queues callers from here on.
        synchronized (this) {
            pending = true;
            failed = false;
            active = false;
        }
        if (contents == null) {
            // No file to load counts as a successful check, so waiting comparisons run at once on
            // this thread.
            done(true);
            return;
        }
        // Loading runs on the comparison's executor, so done, and with it the waiting runnables,
        // run on that thread.
        diff.getExecutor().execute(() -> {
            progress.setTask("Checking line endings of " + contents.getFile());
            try {
                contents.load();
                done(true);
            }
            catch (IOException e) {
                LOG.warn("Can't read " + contents.getFile() + ": " + e.getMessage());
                done(false);
            }
        });
    }

    private void done(boolean loaded) {
        List run;
        synchronized (this) {
            pending = false;
            failed = !loaded;
            active = loaded;
            // Copied and cleared under the lock, then run outside it, so a runnable may call back
            // into this checker.
            run = new ArrayList(waiting);
            waiting.clear();
        }
        // After a failed load the queued runnables are dropped and never run.
        if (loaded) {
            for (Runnable whenDone : (List<Runnable>) run) {
                whenDone.run();
            }
        }
    }

    /**
     * Checks the file again, then refreshes the comparison.
     */
    @Override
    protected void refresh() {
        // check goes first, so the refresh finds the check pending again rather than done with the
        // old file.
        check();
        refresher.refresh();
    }

    /**
     * Whether the check is done and the file loaded.
     */
    synchronized boolean isActive() {
        return active;
    }

    synchronized boolean isFailed() {
        return failed;
    }

    synchronized boolean isPending() {
        return pending;
    }

    /**
     * Runs whenDone once the check is done, unless it fails.
     */
    void runWhenReady(@NotNull Runnable whenDone) {
        synchronized (this) {
            if (pending) {
                waiting.add(whenDone);
                return;
            }
        }
        // Reached once the check is done; a failed check runs nothing, and nothing is queued.
        if (active) {
            whenDone.run();
        }
    }

    /**
     * Highlights the lines of contents that end otherwise than lineEndingInfo tells.
     */
    void highlight(@Nullable LineHighlights highlights, @Nullable HighlightStyle style, @Nullable FileContents contents, @Nullable LineEndingInfo lineEndingInfo) {
        // Any missing input, or a file ending of MIXED or NONE (no single separator), leaves the
        // highlights unchanged.
        if (highlights == null || style == null || contents == null || contents.getText() == null || lineEndingInfo == null || lineEndingInfo.getInfo() == null) {
            return;
        }
        List lines = DiffComputer.splitLines(contents.getText());
        for (int line = 0; line < lines.size(); line++) {
            String separator = LineEnding.of((String) lines.get(line)).getInfo();
            // A line without an ending, such as a last line, is never highlighted.
            if (separator != null && !separator.equals(lineEndingInfo.getInfo())) {
                highlights.set(line, style);
            }
        }
    }
}
