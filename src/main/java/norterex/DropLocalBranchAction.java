/*
 * Once the user confirms, deletes the pull request's local branch and its pull ref in the
 * repository of the matched item, then has that configuration refresh its pull requests. notify
 * runs first, inside the confirmed callback. A failure of either deletion shows a notification and
 * skips the refresh.
 */
package norterex;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.RefUpdate;
import org.jetbrains.annotations.NotNull;

/**
 * Deletes the local copy of a pull request (its branch pr/N and refs/pulls/N) once the user confirms
 * it, and refreshes the pull requests.
 */
public final class DropLocalBranchAction extends MenuAction {
    private final LocalComment local;
    private final HostingContext context;
    private final Runnable notify;

    public DropLocalBranchAction(@NotNull LocalComment local, @NotNull RepositoryRef ref, @NotNull HostingContext context,
                                 @NotNull HostingRepoInfo info, @NotNull Runnable notify) {
        super("Drop Local Branch");
        this.local = local;
        this.context = context;
        this.notify = notify;
    }

    @Override
    public void run() {
        DialogFactory.confirm(getName(), "Delete the local branch " + local.getBranch().getShortName() + "?", () -> {
            notify.run();
            HostingConfiguration configuration = local.getMatcher().getItem().getConfiguration();
            // try-with-resources closes the Git wrapper after both deletions.
            try (Git git = new Git(RefreshContext.open(configuration.getRepositoryKey().getPath()))) {
                // Forced, so the branch is removed even when it is not merged.
                git.branchDelete().setBranchNames(local.getBranch().getFullName()).setForce(true).call();
                RefUpdate update = git.getRepository().updateRef(local.getMatcher().getRef().getName());
                // Forced, so the ref is deleted whatever object it points to.
                update.setForceUpdate(true);
                update.delete();
            }
            catch (Exception e) {
                // String.valueOf turns a null message into the text "null".
                Notification.create("sgDropLocalBranchFailed", null, getName() + " failed", String.valueOf(e.getMessage()), false,
                        context.getProgressListener());
                return;
            }
            configuration.refreshPullRequests();
        });
    }
}
