package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action on a Bitbucket repository, carried out by an ActionContext.
 */
abstract class BitbucketAction {
    /**
     * Failures of every action are logged under this one name.
     */
    private static final Log LOG = LogFactory.getLog("norterex.hosting");

    protected final Preferences prefs;

    protected BitbucketAction(@NotNull Preferences prefs) {
        this.prefs = prefs;
    }

    protected abstract void execute(@NotNull RepositoryKey key, @NotNull ActionContext ctx, @NotNull Selection sel, @NotNull Window w,
                                    @NotNull Shell shell, @NotNull Refresher refresher, @NotNull Notifier notifier, @NotNull Listener listener,
                                    @NotNull ProgressListener progress);

    /**
     * Runs the action in a context of the provider's; a failure is reported to progress.
     */
    final void run(@NotNull RepositoryKey key, @NotNull AbstractHostingProvider provider, @NotNull ProgressListener progress) {
        // One ActionContext fills every role that execute takes, so an action reaches the provider
        // only through it.
        ActionContext ctx = new ActionContext(provider, key);
        try {
            execute(key, ctx, ctx, ctx, ctx, ctx, ctx, ctx, progress);
        }
        catch (Exception e) {
            // Any exception from execute ends here. It is logged and shown to the user, and is
            // never rethrown to the caller.
            LOG.warn(getClass().getSimpleName() + " failed: " + e);
            // A failure with no message shows the text "null".
            Notification.create("sgBitbucketActionFailed", null, "Bitbucket failed", String.valueOf(e.getMessage()), false, progress);
        }
    }

    /**
     * The Bitbucket repository of the repository's preferred remote (origin), else of its first
     * remote on Bitbucket; null if none is on Bitbucket or hosting is disabled.
     */
    @Nullable
    static BitbucketRepo repoFor(@NotNull RepositoryRef key, @NotNull Preferences prefs) {
        // When hosting is disabled, the remotes are never read.
        if (!prefs.getHostingSettings().isEnabled()) {
            return null;
        }
        BitbucketRepo result = null;
        // The first repository with a remote is kept. A later one replaces it only if one of its
        // remotes is preferred, so the last preferred remote wins.
        for (BitbucketRepo repo : BitbucketRepo.of(key.getKey())) {
            for (HostingRemote remote : (java.util.List<HostingRemote>) repo.getRemotes()) {
                if (result == null || remote.getConfig().isPreferred()) {
                    result = repo;
                }
            }
        }
        return result;
    }
}
