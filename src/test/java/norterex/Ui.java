/*
 * Helpers that run the SWT display on the test thread and find windows and controls by the texts
 * they show. `texts` flattens a control tree into lines, which `find` and `control` search.
 * `until` pumps events while polling a condition, and `when` polls every 50 ms for a window before
 * acting on it. `round` lets a test end every poller it started by changing the value.
 */
package norterex;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.*;
import org.eclipse.swt.widgets.Shell;

/** Finds windows by their texts, presses their buttons and clicks their links. */
public final class Ui {
  /**
   * `Display.getDefault` creates the display on the first thread that calls it. Events for it must
   * then be dispatched on that thread, which is what `until`, `idle` and `when` do.
   */
  public static final Display DISPLAY = Display.getDefault();
  /** Pollers stop when it changes. */
  public static int round;

  public static String texts(Control c) {
    // Only shells, labels, buttons and styled texts add a line; other controls add only their
    // children's texts.
    String t = c instanceof Shell s ? s.getText() : c instanceof Label l ? l.getText() : c instanceof Button b ? b.getText()
      : c instanceof StyledText s ? s.getText() : null;
    StringBuilder b = new StringBuilder(t != null ? t + "\n" : "");
    // Tab titles are included, so a tab folder can be found by the title of one of its tabs.
    if (c instanceof TabFolder f) for (TabItem item : f.getItems()) b.append(item.getText()).append('\n');
    // Children follow their parent depth-first, in `getChildren` order.
    if (c instanceof Composite p) for (Control child : p.getChildren()) b.append(texts(child));
    return b.toString();
  }

  public static Shell find(String text) {
    // Returns the first visible shell, in `getShells` order, whose texts contain the text. Null if
    // none does.
    for (Shell shell : DISPLAY.getShells()) if (shell.isVisible() && texts(shell).contains(text)) return shell;
    return null;
  }

  public static void idle() {
    // `readAndDispatch` returns false once the queue is empty. Repeating five times catches events
    // posted by the events just dispatched.
    for (int i = 0; i < 5; i++) while (DISPLAY.readAndDispatch()) ;
  }

  /** Runs the display's events until the condition holds, ten seconds at most. */
  public static void until(BooleanSupplier condition) throws InterruptedException {
    // After ten seconds it simply returns without failing, so callers must check the condition
    // again or rely on a later assertion.
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
      // Sleeps only when no event was waiting, so pending events are handled without delay.
      if (!DISPLAY.readAndDispatch()) Thread.sleep(10);
    }
  }

  /** Acts on the window with the text once it shows, after the task that opened it. */
  public static void when(String text, Consumer<Shell> act) {
    // Captures the current round. Once `round` changes, the poller neither acts nor reschedules
    // itself.
    int made = round;
    DISPLAY.timerExec(50, new Runnable() {
      public void run() {
        Shell shell = round == made ? find(text) : null;
        // The action is posted with `asyncExec` instead of being run inside the timer callback.
        // Until the window shows, the poll is rescheduled every 50 ms.
        if (shell != null) DISPLAY.asyncExec(() -> act.accept(shell));
        else if (round == made) DISPLAY.timerExec(50, this);
      }
    });
  }

  public static <T extends Control> T control(Control in, Class<T> type, String text) {
    // An empty text matches any control of the type, since every string contains "". The search is
    // depth-first and the first match wins.
    if (type.isInstance(in) && texts(in).contains(text)) return type.cast(in);
    if (in instanceof Composite p) for (Control child : p.getChildren()) {
      T found = control(child, type, text);
      if (found != null) return found;
    }
    return null;
  }

  public static void press(Control in, String label) {
    // If no button matches, `button` is null, and the next line throws `NullPointerException`.
    Button button = control(in, Button.class, label);
    // Check buttons are flipped before the event, as a real click would do.
    if ((button.getStyle() & SWT.CHECK) != 0) button.setSelection(!button.getSelection());
    button.notifyListeners(SWT.Selection, new Event());
  }

  public static void clickLink(Control in, String link) {
    StyledText text = control(in, StyledText.class, link);
    Event event = new Event();
    event.button = 1;
    // Locates one character past the link's first occurrence, then moves two pixels inward, so the
    // event lands on the link's glyphs.
    var at = text.getLocationAtOffset(text.getText().indexOf(link) + 1);
    event.x = at.x + 2;
    event.y = at.y + 2;
    text.notifyListeners(SWT.MouseUp, event);
  }
}
