/*
 * A context-menu action that, when run, has the provider open a new-comment dialog for the given
 * commit in the configuration's repository.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the dialog of a new comment of a commit.
 */
public final class AddCommitCommentAction extends MenuAction {
    private final AbstractHostingProvider provider;
    private final HostingConfiguration configuration;
    private final EntryType commit;

    public AddCommitCommentAction(@NotNull AbstractHostingProvider provider, @NotNull String name, @NotNull HostingConfiguration configuration,
                                  @NotNull EntryType commit) {
        super(name);
        this.provider = provider;
        this.configuration = configuration;
        this.commit = commit;
    }

    @Override
    public void run() {
        // Reads the repository key from the configuration only when the item is chosen.
        provider.addCommentToRevision(configuration.getRepositoryKey(), commit);
    }
}
