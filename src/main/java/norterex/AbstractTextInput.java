package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text input whose subclass creates the control; the initial text is set by finishInit once the
 * control is installed.
 */
public abstract class AbstractTextInput {
  @Nullable
  private final String initialText;
  private final List<Runnable> modifyListeners = new ArrayList<>();
  @Nullable
  protected Control label;
  private boolean enabled = true;
  @NotNull
  private String separatorChars = " ";

  protected AbstractTextInput(@Nullable String text, @NotNull Composite parent) {
    // The parent is not kept; the subclass creates its control on it.
    this.initialText = text;
  }

  public abstract void setText(@Nullable String text);

  protected abstract String getText();

  @NotNull
  public abstract Control getControl();

  @NotNull
  public abstract Control getWidget();

  protected abstract void addListeners();

  protected abstract void updateEnabledState();

  public abstract boolean isEditable();

  /**
   * Marks the control as this input's and adds the subclass's listeners.
   */
  protected static void installControl(@NotNull AbstractTextInput input, @NotNull Control control) {
    // Keyed by this class's name, so of can find the input from the control alone.
    control.setData(AbstractTextInput.class.getName(), input);
    input.addListeners();
  }

  /**
   * The input that installed the control, else null.
   */
  @Nullable
  public static AbstractTextInput of(@NotNull Control control) {
    return (AbstractTextInput)control.getData(AbstractTextInput.class.getName());
  }

  protected void finishInit() {
    // A null initial text is passed on as is; the subclass decides what setText(null) shows.
    setText(initialText);
    // Applies an enabled state that was set before the control existed.
    updateEnabledState();
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    setEnabled(enabled, true);
  }

  /**
   * Without update the control follows at the next updateEnabledState, as finishInit does.
   */
  protected void setEnabled(boolean enabled, boolean update) {
    this.enabled = enabled;
    if (update) {
      updateEnabledState();
    }
  }

  /**
   * The characters that end a word, for the word being typed.
   */
  @NotNull
  public String getSeparatorChars() {
    return separatorChars;
  }

  protected void setSeparatorChars(@NotNull String separatorChars) {
    this.separatorChars = separatorChars;
  }

  public void addModifyListener(@NotNull Runnable listener) {
    modifyListeners.add(listener);
  }

  protected void fireModified() {
    // Iterates over a copy, so a listener may add listeners while firing. Listeners added that way
    // run from the next fire on.
    for (Runnable listener : new ArrayList<>(modifyListeners)) {
      listener.run();
    }
  }
}
