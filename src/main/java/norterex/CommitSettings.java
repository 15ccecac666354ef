package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a commit message editor takes from its dialog: the preferences and whether the message may
 * be edited.
 */
public final class CommitSettings {
  private final Preferences preferences;
  private final boolean messageEditable;

  public CommitSettings(@NotNull Preferences preferences, boolean messageEditable) {
    this.preferences = preferences;
    // Both values are fixed for the editor's lifetime.
    this.messageEditable = messageEditable;
  }

  @NotNull
  public Preferences getPreferences() {
    return preferences;
  }

  public boolean isMessageEditable() {
    return messageEditable;
  }
}
