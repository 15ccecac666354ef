package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The action of a side button: a tooltip and keystroke text whose changes it reports by property
 * key ("ToolTip", "Keystroke").
 */
public class SideAction {
  private final Runnable runnable;
  private final List<Consumer<String>> listeners = new ArrayList<>();
  @Nullable
  private String toolTip;
  @Nullable
  private String keystroke;

  public SideAction(@Nullable String toolTip, @NotNull Runnable runnable) {
    this.toolTip = toolTip;
    this.runnable = runnable;
  }

  public void run() {
    runnable.run();
  }

  public void addListener(@NotNull Consumer<String> listener) {
    listeners.add(listener);
  }

  public void setToolTip(@Nullable String toolTip) {
    this.toolTip = toolTip;
    fire("ToolTip");
  }

  public void setKeystroke(@Nullable String keystroke) {
    this.keystroke = keystroke;
    fire("Keystroke");
  }

  /**
   * The tooltip followed by the keystroke in parentheses, e.g. "Changes (Ctrl+1)".
   */
  @Nullable
  public String getToolTipText() {
    return keystroke == null || toolTip == null ? toolTip : toolTip + " (" + keystroke + ")";
  }

  private void fire(String key) {
    for (Consumer<String> listener : new ArrayList<>(listeners)) {
      listener.accept(key);
    }
  }
}
