package norterex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Where a task reports to the user: what it does now, and the notifications it raises, which
 * are kept for the caller to read.
 */
public class ProgressListener {
    private static final Log LOG = LogFactory.getLog("norterex.progress");
    /**
     * Copy-on-write, so a task thread can add while another thread iterates without
     * ConcurrentModificationException.
     */
    private final List notifications = new CopyOnWriteArrayList();

    public void setTask(@NotNull String text) {
        // Only logged at debug level; the text is not kept.
        LOG.debug(text);
    }

    public void show(@NotNull Notification notification) {
        notifications.add(notification);
    }

    @NotNull
    public List getNotifications() {
        // The live list itself, so later notifications appear in it.
        return notifications;
    }
}
