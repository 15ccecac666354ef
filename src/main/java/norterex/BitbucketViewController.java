/*
 * Creates a pull request on Bitbucket from a branch's upstream. createPullRequest walks the
 * Bitbucket repositories of the local repository and takes the first one with a remote for the
 * upstream. It posts a pull request titled with the branch's short name, whose source is the
 * upstream branch name, and turns a failure into a notification.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

/**
 * Creates pull requests on Bitbucket.
 */
public final class BitbucketViewController implements ViewController {
    private final Preferences prefs;
    private final HostingContext context;

    public BitbucketViewController(@NotNull ViewState state, @NotNull Preferences prefs, @NotNull HostingContext context) {
        this.prefs = prefs;
        this.context = context;
    }

    /**
     * Creates it in the Bitbucket repository of the upstream's remote, titled as the branch; false
     * if the remote is not on Bitbucket or the creation fails.
     */
    @Override
    public boolean createPullRequest(@NotNull RepositoryRef ref, @NotNull RefName branch, @NotNull RefName upstream) {
        // With hosting disabled it returns false before any remote is read.
        if (!prefs.getHostingSettings().isEnabled()) {
            return false;
        }
        for (BitbucketRepo repo : BitbucketRepo.of(ref.getKey())) {
            // Repositories without a remote for the upstream are passed over, and only the first
            // match is tried, even if that attempt fails.
            if (HostedRepository.findRemote(repo, upstream) == null) {
                continue;
            }
            // The body sent is {"title": branch short name, "source": {"branch": {"name": upstream
            // branch name}}}, with no destination given.
            JSONObject body = JsonHttpClient.newSingleObject("title", branch.getShortName());
            JSONObject source = new JSONObject();
            source.put("branch", JsonHttpClient.newSingleObject("name", upstream.getBranchName()));
            body.put("source", source);
            try {
                BitbucketRepo.CLIENT.post("repositories/" + repo.getFullName() + "/pullrequests", JSONObject.class, body);
                return true;
            }
            catch (Exception e) {
                // Any exception, such as the ApiErrorException the client raises for an error
                // body, is shown as a notification and ends the search with false.
                Notification.create("sgPullRequestCreateFailed", null, "Could not create the pull request", String.valueOf(e.getMessage()),
                        false, context.getProgressListener());
                return false;
            }
        }
        return false;
    }
}
