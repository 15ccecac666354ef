/*
 * Builds a pull request item from one entry of Bitbucket's pull request list, filling gaps in the
 * JSON with defaults, and fetches the pull request locally through a branch action. parse reads
 * the id, title, state, web link and source branch. fetch runs BitbucketBranchAction with the
 * provider of the item's configuration.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

import static norterex.JsonHttpClient.getValue;

/**
 * A pull request of a Bitbucket repository, read from the API's JSON.
 */
public final class BitbucketRepositoryItem extends PullRequestItem {
    private BitbucketRepositoryItem(@NotNull HostingConfiguration configuration, @NotNull EntryId id, @NotNull String title,
                                    @NotNull String state, String url, @NotNull BitbucketSource source, @NotNull String destination) {
        super(configuration, id, title, state, url, source, destination);
    }

    @NotNull
    static BitbucketRepositoryItem parse(@NotNull JSONObject json, @NotNull BitbucketRepo repo, @NotNull HostingConfiguration configuration) {
        String fullName = repo.getFullName();
        // The required id becomes the number of an EntryId that is paired with this repository's
        // owner/slug.
        EntryId id = new EntryId(fullName, ((Number) JsonHttpClient.getRequiredValue(json, "id", Number.class)).intValue());
        // A source repository missing from the JSON falls back to this repository's own
        // owner/slug.
        String source = (String) getValue(json, "source/repository/full_name", String.class);
        String url = (String) getValue(json, "links/html/href", String.class);
        // Without links/html/href, the web address is built from Endpoints.webUrl(): owner/slug
        // with id 5 gives that URL followed by "owner/slug/pull-requests/5". Title and state
        // default to empty strings, and the source commit hash may stay null.
        return new BitbucketRepositoryItem(configuration, id, Objects.toString(getValue(json, "title", String.class), ""),
                Objects.toString(getValue(json, "state", String.class), ""),
                url != null ? url : Endpoints.webUrl() + fullName + "/pull-requests/" + id.getNumber(),
                new BitbucketSource(id, source != null ? source : fullName, Objects.toString(getValue(json, "source/branch/name", String.class), ""),
                        (String) getValue(json, "source/commit/hash", String.class)),
                fullName);
    }

    @NotNull
    public BitbucketSource getSource() {
        // The constructor is private and only parse calls it, always with a BitbucketSource, which
        // is what this cast relies on.
        return (BitbucketSource) getSourceBranch();
    }

    @Override
    public void fetch(@NotNull ProgressListener progress) {
        AbstractHostingProvider provider = getConfiguration().getProvider();
        // The action is built with the provider's own preferences and run against this item's
        // repository key.
        new BitbucketBranchAction(this, null, provider.getPreferences()).run(getKey(), provider, progress);
    }
}
