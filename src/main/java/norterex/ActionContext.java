package norterex;

import lombok.SneakyThrows;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.RefSpec;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Carries out Bitbucket actions on a repository of a provider's; it is also the action's selection,
 * window, shell, refresher, notifier and listener.
 */
final class ActionContext implements Selection, Window, Shell, Refresher, Notifier, Listener {
    private final AbstractHostingProvider provider;
    private final RepositoryKey key;

    ActionContext(@NotNull AbstractHostingProvider provider, @NotNull RepositoryKey key) {
        this.provider = provider;
        this.key = key;
    }

    /**
     * Fetches a pull request's source branch, through the remote of its repository (added, named
     * as its owner, if there is none), into refs/pulls/N and the branch (pr/N if none is given),
     * which then tracks the source branch.
     */
    @SneakyThrows
    void fetchPullRequest(@NotNull BitbucketSource source, @Nullable String branchName) {
        int number = source.getPullRequest().getNumber();
        try (Git git = new Git(RefreshContext.open(key.getPath()))) {
            StoredConfig config = git.getRepository().getConfig();
            String remote = null;
            // When several remotes match, the last one in the config wins.
            for (String name : config.getSubsections("remote")) {
                String url = config.getString("remote", name, "url");
                // A URL that HttpUrl.parse rejects ends the whole fetch with its
                // URISyntaxException, which SneakyThrows rethrows.
                if (url != null && source.getRepository().equals(BitbucketRepo.fullNameOf(HttpUrl.parse(url)))) {
                    remote = name;
                }
            }
            if (remote == null) {
                // The new remote is named after the owner, so "team/app" gives "team". A name
                // without '/' makes indexOf return -1, and substring then throws.
                remote = source.getRepository().substring(0, source.getRepository().indexOf('/'));
                // Saved before the fetch, so the fetch below can find the new remote.
                config.setString("remote", remote, "url", Endpoints.webUrl() + source.getRepository() + ".git");
                config.setString("remote", remote, "fetch", "+refs/heads/*:refs/remotes/" + remote + "/*");
                config.save();
            }
            String head = "refs/heads/" + source.getBranch();
            RefUpdate pull = git.getRepository().updateRef("refs/pulls/" + number);
            // Fetches only the source branch, into refs/remotes/<remote>/<branch>. refs/pulls/N
            // then points at the ID the server advertised for that branch.
            pull.setNewObjectId(git.fetch().setRemote(remote).setRefSpecs(new RefSpec("+" + head + ":refs/remotes/" + remote + "/" + source.getBranch()))
                    .call().getAdvertisedRef(head).getObjectId());
            // Forced, because a fetch after the source branch was rewritten is not a fast-forward.
            pull.setForceUpdate(true);
            pull.update();
            String branch = branchName != null ? branchName : PullRequestMatcher.branchName(number);
            // With setForce, an existing branch of that name is reset to the pull request.
            git.branchCreate().setName(branch).setForce(true).setStartPoint("refs/pulls/" + number).call();
            // The tracking entries are written after the branch exists, so the branch pulls from
            // the source branch on that remote.
            config.setString("branch", branch, "remote", remote);
            config.setString("branch", branch, "merge", head);
            config.save();
        }
    }

    /**
     * Deletes a comment on Bitbucket, and reloads the comments of its repository.
     */
    void deleteComment(@NotNull BitbucketComment comment) {
        // The delete is sent before the reload, so the reloaded comments no longer include this
        // one.
        BitbucketRepo.CLIENT.delete(((BitbucketTarget) comment.getTarget()).getCommentsPath() + "/" + comment.getId());
        HostingConfiguration configuration = provider.getConfiguration(key);
        if (configuration != null) {
            configuration.reloadComments();
        }
    }

    @Override
    public void refresh(@NotNull RepositoryKey key) {
        provider.refreshPullRequests(new RefreshContext(key), new TaskMonitor(), false, true);
    }
}
