/*
 * Wraps a Runnable with a tooltip text. setToolTip stores the new text and then calls each
 * registered listener with the key "ToolTip", in the order the listeners were added.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The action of a side button: a tooltip whose changes it reports by property key
 * ("ToolTip").
 */
public class SideAction {
  private final Runnable runnable;
  private final List<Consumer<String>> listeners = new ArrayList<>();
  @Nullable
  private String toolTip;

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
    // Listeners run after the field is set, so getToolTipText already gives the new text; they are
    // called even when the value is unchanged.
    fire("ToolTip");
  }

  @Nullable
  public String getToolTipText() {
    return toolTip;
  }

  private void fire(String key) {
    // Iterates over a copy, so a listener may add listeners during the call without a
    // ConcurrentModificationException.
    for (Consumer<String> listener : new ArrayList<>(listeners)) {
      listener.accept(key);
    }
  }
}
