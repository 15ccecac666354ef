package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a commit message editor takes from its dialog: the preferences and whether the message may
 * be edited.
 */
public final class CommitSettings {
  private final EditorPreferences preferences;
  private final boolean messageEditable;

  public CommitSettings(@NotNull EditorPreferences preferences, boolean messageEditable) {
    this.preferences = preferences;
    this.messageEditable = messageEditable;
  }

  @NotNull
  public EditorPreferences getPreferences() {
    return preferences;
  }

  public boolean isMessageEditable() {
    return messageEditable;
  }
}
