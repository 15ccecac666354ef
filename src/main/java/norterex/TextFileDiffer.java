/*
 * Compares two text inputs and, when line-ending checking is on, keeps a LineEndingChecker that
 * decides when deferred work may run and receives the highlights of the side that has loaded file
 * contents. createHelper creates that checker, getState and runWhenReady derive readiness from it,
 * and compareFiles computes the diff, applies both sides' results and posts a warning when a
 * loaded side has mixed line endings.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TextFileDiffer extends DiffBase {
    private final boolean checkLineEndings;
    private LineEndingChecker lineEndingChecker;
    // Only used for the first comparison, afterwards the default listener is taken.
    private ProgressListener progressListener;

    public TextFileDiffer(@NotNull DiffRepository context, String name, DiffInput leftInput, DiffInput rightInput, ProgressListener progressListener, boolean checkLineEndings, @NotNull DiffOptions options, @NotNull FileHistory history, @NotNull DiffSettings settings, CompletionHandler handler, @NotNull DiffFilter filter, @NotNull Preferences prefs, @NotNull TaskRunner executor) {
        super(leftInput, rightInput, name, "", filter, options, history, settings, handler, context, prefs, executor);
        this.progressListener = progressListener;
        this.checkLineEndings = checkLineEndings;
        this.initialize();
    }

    @Override
    protected DiffHelper createHelper() {
        // With checking off, the field is null and no helper is returned, which leaves getState
        // always READY.
        this.lineEndingChecker = this.checkLineEndings ? new LineEndingChecker(this, this.getProgressListener()) : null;
        return this.lineEndingChecker;
    }

    @Override
    @NotNull
    protected ExecutionState getState() {
        // An active checker also counts as READY; only an inactive one reports failure or pending
        // work.
        if (this.lineEndingChecker != null && !this.lineEndingChecker.isActive()) {
            if (this.lineEndingChecker.isFailed()) {
                return ExecutionState.FAILED;
            }
            return this.lineEndingChecker.isPending() ? ExecutionState.PENDING : ExecutionState.READY;
        }
        return ExecutionState.READY;
    }

    @Override
    protected void runWhenReady(@NotNull Runnable whenDone) {
        ExecutionState state = this.getState();
        // In the FAILED state whenDone is not run at all; in PENDING it is handed to the checker
        // to run later.
        if (state == ExecutionState.READY) {
            whenDone.run();
        } else if (state == ExecutionState.PENDING) {
            this.lineEndingChecker.runWhenReady(whenDone);
        }
    }

    @Override
    protected boolean compareFiles(@NotNull DiffInput leftInput, @NotNull DiffInput rightInput, @Nullable DiffFilter filter, @NotNull ContentHandler handler) {
        ProgressListener progress = this.progressListener;
        DiffComputer result = DiffComputer.compute(leftInput.getLineEndingInfo(), rightInput.getLineEndingInfo(), DiffDecoder.forName(leftInput.getEncodingName()), DiffDecoder.forName(rightInput.getEncodingName()), filter, progress != null ? progress : this.getProgressListener());
        this.progressListener = null;
        DiffResult left = result.getLeft();
        DiffResult right = result.getRight();
        // When either side could not be computed, results are applied without choosing a side for
        // line-ending highlights and true is returned; the full path below returns false.
        if (left.isUnavailable() || right.isUnavailable()) {
            this.applyResults(left, leftInput, false, right, rightInput, false, handler);
            return true;
        }
        boolean needLeft = leftInput.getFileContents() != null;
        boolean needRight = rightInput.getFileContents() != null;
        // At most one side may carry loaded file contents, and that side is the one whose line
        // endings get highlighted.
        Check.check(!needLeft || !needRight);
        this.applyResults(left, leftInput, needLeft, right, rightInput, needRight, handler);
        boolean detectedOtherLineEndings = false;
        if (needLeft && left.getLineEnding() == LineEnding.MIXED) {
            detectedOtherLineEndings = true;
        }
        if (needRight && right.getLineEnding() == LineEnding.MIXED) {
            detectedOtherLineEndings = true;
        }
        if (detectedOtherLineEndings) {
            // The warning is created later through Tasks.runLater rather than inside the
            // comparison.
            Tasks.runLater(() -> Notification.create("sgCompareFileInconsistentLineEndings", this.getParentShell(), "The file contains mixed (inconsistent) line-endings.", "If these line-endings are intentionally mixed, be sure to not overwrite them while saving this file.", false, this.getProgressListener()).setPriority(Priority.NORMAL), this);
        }
        return false;
    }

    private void applyResults(DiffResult left, @NotNull DiffInput leftInput, boolean needLeft, DiffResult right, @NotNull DiffInput rightInput, boolean needRight, @NotNull ContentHandler handler) {
        DiffViewState viewState = this.getViewState();
        this.applyResults(left, needLeft, right, needRight, handler);
        LineHighlights highlights = null;
        HighlightStyle style = null;
        FileContents contents = null;
        LineEndingInfo lineEndingInfo = null;
        // needLeft wins when both are true; in the unavailable case both are false, and the
        // checker receives nulls.
        if (needLeft) {
            highlights = viewState.leftHighlights();
            style = viewState.leftStyle();
            contents = leftInput.getFileContents();
            lineEndingInfo = TextFileDiffer.chooseLineEnding(left.getLineEnding(), leftInput);
        } else if (needRight) {
            highlights = viewState.rightHighlights();
            style = viewState.rightStyle();
            contents = rightInput.getFileContents();
            lineEndingInfo = TextFileDiffer.chooseLineEnding(right.getLineEnding(), rightInput);
        }
        if (this.lineEndingChecker != null) {
            this.lineEndingChecker.highlight(highlights, style, contents, lineEndingInfo);
        }
    }

    private static LineEndingInfo chooseLineEnding(@NotNull LineEnding lineEnding, @NotNull DiffInput input) {
        // A detected line ending that carries its own info is used as is; otherwise the input's
        // recorded line-ending info is the fallback.
        if (lineEnding.getInfo() != null) {
            return lineEnding;
        }
        return input.getLineEndingInfo();
    }
}
