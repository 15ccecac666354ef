/*
 * Checks that a repository URL is reachable, leaving the actual check to subclasses through
 * executePing. pingRepository returns null when the check succeeds or fails on authentication. For
 * any other ScanException it logs the error and returns a UI task that shows an error
 * notification, whose body appendFailureDetails builds.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PingRepositoryTask extends CommandBase {
    private static final Log LOG = LogFactory.getLogger("norterex.command.ping");
    private final HttpUrl repository;

    protected abstract void executePing(HttpUrl repository, ProgressMonitor monitor, CancelToken cancel) throws ScanException;

    protected PingRepositoryTask(@NotNull HttpUrl repository) {
        this.repository = repository;
    }

    @Override
    @Nullable
    protected final UiTask pingRepository(@NotNull ProgressMonitor monitor, @NotNull CancelToken cancel) {
        monitor.setText(Translations.translate("Checking connection to repository"));
        try {
            this.executePing(this.repository, monitor, cancel);
            return null;
        }
        catch (AuthenticationException e) {
            return null;
        }
        catch (ScanException e) {
            String message = e.getMessage();
            String details = e.getDetails();
            LOG.debug(message, e);
            if (details != null) {
                LOG.debug(details);
                // A period is appended only when details follow, so "Connection refused" becomes
                // "Connection refused." ahead of the details paragraph.
                if (message != null && !message.endsWith(".")) {
                    message = message + ".";
                }
            }
            StringBuilder buffer = new StringBuilder();
            this.appendFailureDetails(message, details, this.repository, buffer);
            return UiTask.of(progress -> {
                Notification n = Notification.create("sgPingRepositoryFailed", Dialogs.getParentShell(), "Could not connect to the repository '" + this.repository.getDisplayName() + "'.", buffer.toString().trim(), false, progress);
                n.setOptions(new NotificationOptions(false, false, false), Icon.ERROR);
                n.setPriority(Priority.NORMAL);
            });
        }
    }

    protected void appendFailureDetails(@Nullable String message, @Nullable String details, @NotNull HttpUrl repository, @NotNull StringBuilder buffer) {
        if (!StringUtils.isEmpty(message)) {
            buffer.append(message);
        }
        // The blank-line separator is always written; when the message is empty, the trim at
        // notification time removes the leading line breaks.
        buffer.append("\n\n");
        if (details != null) {
            buffer.append(details);
        } else {
            buffer.append("Please check the repository URL.");
        }
    }
}
