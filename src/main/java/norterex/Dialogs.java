package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Placeholder of the application area's dialogs, with the member that the hosting provider calls.
 */
public final class Dialogs {
    private Dialogs() {
    }

    /**
     * Warns the user, through the progress listener's notifications.
     */
    public static void showWarning(@NotNull String id, @NotNull String title, @NotNull String message, @Nullable String details,
                                   boolean modal, @NotNull ProgressListener monitor) {
        Notification.create(id, null, title, details != null ? message + "\n" + details : message, modal, monitor);
    }
}
