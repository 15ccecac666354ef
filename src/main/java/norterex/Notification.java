package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A message for the user: create logs it and hands it to the progress listener that shows it
 * (the shell and modal are for the window that shows it).
 */
public final class Notification {
    private static final Log LOG = LogFactory.getLog("norterex.notification");
    private final String id;
    private final String title;
    private final String message;
    private Priority priority;

    private Notification(String id, String title, String message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    @NotNull
    public static Notification create(@NotNull String id, @Nullable Shell parentShell, @NotNull String title, @NotNull String message, boolean modal, @NotNull ProgressListener listener) {
        Notification notification = new Notification(id, title, message);
        LOG.info(id + ": " + title + " " + message);
        listener.show(notification);
        return notification;
    }

    @NotNull
    public Notification setPriority(@NotNull Priority priority) {
        this.priority = priority;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    @Nullable
    public Priority getPriority() {
        return priority;
    }
}
