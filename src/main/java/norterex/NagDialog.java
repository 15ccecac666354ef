package norterex;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The nag: a message whose Continue button, when it waits, is enabled only after maxSteps
 * milliseconds. Continue tells the listener option 2; closing the nag otherwise tells option 0.
 */
public class NagDialog extends MessageDialog {
  private final int maxSteps;
  private final boolean wait;

  public NagDialog(@Nullable String id, @NotNull String text, int maxSteps, boolean wait, @Nullable ProgressListener progressListener) {
    super(MessageIcon.INFO, id, Product.getName(), Product.getName(), text, "Continue", "Close", true, progressListener);
    this.maxSteps = maxSteps;
    this.wait = wait;
  }

  public void show(@NotNull NagListener listener) {
    if (wait) {
      // Disabled first, so Continue cannot be pressed before the timer fires.
      getButtonBar().setOkEnabled(false);
      // timerExec counts in milliseconds, so 3000 enables Continue after three seconds; it runs on
      // the current display's thread.
      Display.getCurrent().timerExec(maxSteps, () -> getButtonBar().setOkEnabled(true));
    }
    // ok maps to option 2 and any other close to 0, as NagListener expects.
    show(new DialogOptions(false, false, true), ok -> listener.handleOption(ok ? 2 : 0));
  }
}
