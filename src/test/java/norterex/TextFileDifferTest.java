/*
 * Tests `TextFileDiffer`, which compares two `DiffInput`s into a `DiffViewState` of blocks and
 * inner-line ranges. The executor given to `differ` decides when work runs: `Runnable::run` runs
 * it at once, while `tasks::add` queues it until the test runs it by hand. `listener` belongs to
 * the `DiffRepository`, and `firstListener` is handed to the differ itself. Both count `setTask`
 * calls, and `completed` counts the callback passed to each differ.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextFileDifferTest {
  @TempDir
  Path dir;
  private final CountingListener listener = new CountingListener();
  private final CountingListener firstListener = new CountingListener();
  /**
   * Work queued by the `tasks::add` executor; a test runs it with `remove(0).run()`.
   */
  private final List<Runnable> tasks = new ArrayList<>();
  /**
   * Incremented by the completion callback passed at construction, once per finished comparison.
   */
  private int completed;

  private static class CountingListener extends ProgressListener {
    int tasks;

    @Override
    public void setTask(String text) {
      // Counts only task announcements; other progress calls keep the base class behaviour.
      tasks++;
    }
  }

  private Path file(String name, String text, String encoding) throws Exception {
    return Files.write(dir.resolve(name), text.getBytes(encoding));
  }

  private TextFileDiffer differ(DiffInput left, DiffInput right, boolean checkLineEndings, TaskRunner executor) {
    // Whitespace is never ignored here and the filter is `DiffFilter.NONE`, so only the inputs,
    // the line-ending check and the executor vary between tests.
    return new TextFileDiffer(new DiffRepository(listener), "file.txt", left, right, firstListener, checkLineEndings, new DiffOptions(WhitespaceIgnoreType.NONE),
      new FileHistory(), new DiffSettings(false), () -> completed++, DiffFilter.NONE, new Preferences(Settings.getInstance()), executor);
  }

  private static DiffInput input(Path file, boolean editable) {
    return DiffInput.forFile(file, "UTF-8", LineEnding.LF, editable);
  }

  /** The notifications raised up to now, once the deferred tasks queued before have run. */
  private List notifications() throws Exception {
    CountDownLatch latch = new CountDownLatch(1);
    Tasks.runLater(latch::countDown, this);
    // Fails if the deferred latch task has not run within ten seconds.
    assertTrue(latch.await(10, TimeUnit.SECONDS));
    return listener.getNotifications();
  }

  @Test
  void comparesTwoTextFiles() throws Exception {
    Path left = file("left.txt", "one\ntwo three\nfour\n", "UTF-8");
    DiffViewState state = differ(input(left, false), input(file("right.txt", "one\ntwo 3\nfour\nfive\n", "UTF-8"), false), false, Runnable::run).getViewState();
    assertEquals("[different 1-1/1-1, different 3-2/3-3]", state.getBlocks().toString());
    DiffResult inner = (DiffResult) state.getInnerLines().get(0);
    // Inner ranges are "line:start-end" characters: "three" at 4-9 on the left against "3" at 4-5
    // on the right.
    assertEquals("[0:4-9] [0:4-5]", inner.getLeftRanges(0) + " " + inner.getRightRanges(0));
    // A pure insertion has no inner line ranges.
    assertNull(state.getInnerLines().get(1));

    assertEquals(List.of(), differ(input(left, false), input(left, false), false, Runnable::run).getViewState().getBlocks());
    DiffInput utf16 = DiffInput.forFile(file("utf16.txt", "one\ntwo three\nfour\n", "UTF-16"), "UTF-16", null, false);
    // The same text stored as UTF-16, with no line ending given, compares equal, so comparison is
    // on decoded text and not on bytes.
    assertEquals(List.of(), differ(input(left, false), utf16, false, Runnable::run).getViewState().getBlocks());
    DiffInput latin1 = DiffInput.forContent("caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1), "ISO-8859-1", null);
    assertEquals(List.of(), differ(input(file("utf8.txt", "caf\u00e9\n", "UTF-8"), false), latin1, false, Runnable::run).getViewState().getBlocks());
  }

  @Test
  void mixedLineEndingsOfTheEditableSideAreNoticedAndHighlighted() throws Exception {
    Ui.idle(); // the display that the notice opens on
    Path lf = file("lf.txt", "a\nb\nc\n", "UTF-8");
    // Only the right side is editable, and only it holds a CRLF line among LF lines.
    DiffViewState state = differ(input(lf, false), input(file("mixed.txt", "a\nb\r\nc\n", "UTF-8"), true), true, Runnable::run).getViewState();
    Ui.until(() -> Ui.find("The file contains mixed (inconsistent) line-endings.") != null);
    var window = Ui.find("The file contains mixed (inconsistent) line-endings.");
    assertNotNull(window, "the notice's window");
    window.dispose();
    // The notice was also reported to the repository's listener under a fixed id.
    Notification notification = (Notification) listener.getNotifications().get(0);
    assertEquals("sgCompareFileInconsistentLineEndings", notification.getId());
    assertEquals(Map.of(1, HighlightStyle.RIGHT), state.rightHighlights().getStyles());
    assertEquals(List.of(), state.getBlocks());

    listener.getNotifications().clear();
    // A file that uses CRLF throughout is consistent, so no notice and no highlight are raised.
    state = differ(input(lf, false), input(file("crlf.txt", "a\r\nb\r\nc\r\n", "UTF-8"), true), true, Runnable::run).getViewState();
    assertEquals(List.of(), notifications());
    assertEquals(Map.of(), state.rightHighlights().getStyles());
  }

  @Test
  void unavailableSideAndTwoEditableSides() throws Exception {
    Path mixed = file("mixed.txt", "a\nb\r\n", "UTF-8");
    // `forContent(null, null, null)` gives an unavailable side, for which the view state has no
    // right lines. The mixed endings on the editable left side raise no notice.
    DiffViewState state = differ(input(mixed, true), DiffInput.forContent(null, null, null), true, Runnable::run).getViewState();
    assertNull(state.getRightLines());
    assertEquals(List.of(), notifications());
    // Two editable sides are rejected when the differ is constructed.
    assertThrows(IllegalStateException.class, () -> differ(input(mixed, true), input(mixed, true), false, Runnable::run));
  }

  @Test
  void comparisonWaitsForTheLineEndingCheck() throws Exception {
    Path left = file("left.txt", "a\n", "UTF-8");
    Path right = file("right.txt", "b\n", "UTF-8");
    // Without the line-ending check, the differ is ready at once.
    assertEquals(ExecutionState.READY, differ(input(left, false), input(right, true), false, tasks::add).getState());
    // Resets the counters bumped by the differ above, so the numbers below count only the next
    // differ.
    completed = 0;
    firstListener.tasks = 0;

    TextFileDiffer differ = differ(input(left, false), input(right, true), true, tasks::add);
    assertEquals(ExecutionState.PENDING, differ.getState());
    // While the check is pending, no lines are loaded yet.
    assertNull(differ.getViewState().getLeftLines());
    tasks.remove(0).run();
    assertEquals(ExecutionState.READY, differ.getState());
    assertEquals(1, differ.getViewState().getBlocks().size());

    differ.refreshDiff();
    // One completion from the first comparison and one from the refresh.
    assertEquals(2, completed);
    assertEquals(1, firstListener.tasks);
    // The line-ending check and the second comparison report to the repository's listener.
    assertEquals(2, listener.tasks);

    // The right file does not exist, so running the queued work leaves the differ `FAILED`, and
    // the completion callback is not called.
    differ = differ(input(left, false), input(dir.resolve("missing.txt"), true), true, tasks::add);
    tasks.remove(0).run();
    assertEquals(ExecutionState.FAILED, differ.getState());
    assertEquals(2, completed);
  }

  @Test
  void refreshComparesTheChangedFileAgain() throws Exception {
    Path left = file("left.txt", "a\nb\n", "UTF-8");
    Path right = file("right.txt", "a\nb\n", "UTF-8");
    TextFileDiffer differ = differ(input(left, false), input(right, true), true, Runnable::run);
    assertEquals(List.of(), differ.getViewState().getBlocks());
    file("right.txt", "a\nc\n", "UTF-8");
    // Rereads the changed right file and compares again through the same differ.
    new DiffRefresher(differ).refresh();
    assertEquals("[different 1-1/1-1]", differ.getViewState().getBlocks().toString());
  }
}
