package norterex;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class DialogFactory {
    private DialogFactory() {
    }

    /**
     * The dialog of a new comment of one of the targets (its colours are the system's, whatever
     * the theme).
     */
    @NotNull
    public static CommentDialog createDialog(@NotNull List targets, @NotNull String providerName, @NotNull String theme,
                                             @NotNull ProgressListener listener) {
        // The title is "Add ", then the provider name, then " Comment".
        return new CommentDialog("Add " + providerName + " Comment", targets, null, true);
    }

    /**
     * Asks to confirm an action: OK runs it.
     */
    public static void confirm(@NotNull String title, @NotNull String message, @NotNull Runnable action) {
        CommentDialog dialog = new CommentDialog(title, Collections.emptyList(), null, false);
        dialog.setText(message);
        // The message becomes the dialog's text, and the action is stored in its confirmed field.
        // The dialog has no targets.
        dialog.confirmed = action;
    }
}
