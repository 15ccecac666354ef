package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a comment dialog's buttons do: OK runs the task of the text (done, the dialog closes and the
 * repository's comments are reloaded; failed, it stays open); Cancel keeps a changed text as the
 * draft of the comment (or of a new one).
 */
public final class CommentDialogHandler {
    private static final Log LOG = LogFactory.getLog("norterex.hosting");

    private final AbstractHostingProvider provider;
    private final DatedEntry edited;
    private final CommentDialog dialog;
    private final RepositoryRef ref;
    private final CommentSubmitHandler handler;
    private final String title;
    private final String createMessage;

    public CommentDialogHandler(@NotNull AbstractHostingProvider provider, @Nullable DatedEntry edited, @NotNull CommentDialog dialog,
                                @NotNull RepositoryRef ref, @NotNull CommentSubmitHandler handler, @NotNull String title,
                                @Nullable String createMessage) {
        this.provider = provider;
        this.edited = edited;
        this.dialog = dialog;
        this.ref = ref;
        this.handler = handler;
        this.title = title;
        this.createMessage = createMessage;
    }

    /**
     * The task runs before this method returns. Any exception keeps the dialog open with its text
     * and shows a notification in its place.
     */
    void submit() {
        ProgressListener progress = provider.context.getProgressListener();
        Object target = dialog.getTarget();
        try {
            handler.create(target, dialog.getText(), ref, provider.prefs).run(target, progress);
        }
        catch (Exception e) {
            LOG.warn(title + " failed: " + e);
            // String.valueOf turns a null exception message into the text "null", so the
            // notification is still made.
            Notification.create("sgCommentFailed", null, title + " failed", String.valueOf(e.getMessage()), false, progress);
            return;
        }
        // The draft is cleared only after success, so a failed submit keeps any earlier draft.
        provider.cachedDraft = null;
        dialog.close();
        HostingConfiguration d = provider.getConfiguration(ref.getKey());
        // No reload when the repository has no configuration for this provider.
        if (d != null) {
            d.reloadComments();
        }
    }

    void cancel() {
        String text = dialog.getText();
        // An unchanged text (the create message, or empty without one) leaves the stored draft as
        // it is. A null id marks the draft of a new comment.
        if (!Objects.equals(text, createMessage != null ? createMessage : "")) {
            provider.cachedDraft = new Pair(edited != null ? Long.valueOf(edited.getId()) : null, text);
        }
        dialog.close();
    }
}
