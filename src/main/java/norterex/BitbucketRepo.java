/*
 * Finds the Bitbucket repositories behind a local repository's remotes, and reads paged lists from
 * the API through one shared client. of groups remotes by the owner/slug taken from their URLs, so
 * several remotes that lead to one repository give a single BitbucketRepo. getPages follows each
 * answer's next link, and loadPullRequests calls it without a page cap to build pull request
 * items.
 */
package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A repository on Bitbucket ("owner/slug"), with the local remotes whose URLs lead to it.
 */
public final class BitbucketRepo extends HostedRepository {
    public static final String HOST = "bitbucket.org";
    /**
     * This client is shared by the Bitbucket actions of the package. Its retry counter is a
     * ThreadLocal, so concurrent requests on different threads keep separate counts.
     */
    static final BitbucketClient CLIENT = new BitbucketClient(BitbucketProvider.DEFAULT_CONFIG);

    private final String fullName;

    private BitbucketRepo(@NotNull String fullName, @NotNull List remotes) {
        super(remotes);
        this.fullName = fullName;
    }

    /**
     * The Bitbucket repositories of a local repository's remotes, in the order of the remotes.
     */
    @NotNull
    public static List<BitbucketRepo> of(@NotNull RepositoryKey key) {
        Map<String, List> remotes = new LinkedHashMap<>();
        for (RemoteEntry remote : (List<RemoteEntry>) readRemotes(key).getRemoteEntries()) {
            String fullName = fullNameOf(remote.getUrl());
            if (fullName != null) {
                // computeIfAbsent on the LinkedHashMap keeps the order in which each owner/slug
                // first appears; a remote whose URL is not on the host is skipped.
                remotes.computeIfAbsent(fullName, n -> new ArrayList()).add(new HostingRemote(remote, new BitbucketTarget(fullName, "")));
            }
        }
        List<BitbucketRepo> result = new ArrayList<>();
        remotes.forEach((fullName, list) -> result.add(new BitbucketRepo(fullName, list)));
        return result;
    }

    /**
     * "owner/slug" of a URL on the Bitbucket host (https://bitbucket.org/owner/slug.git,
     * git@bitbucket.org:owner/slug.git), else null.
     */
    @Nullable
    static String fullNameOf(@NotNull HttpUrl url) {
        String path = url.getPath();
        if (!HOST.equals(url.getHost()) || path == null) {
            return null;
        }
        // The regex strips leading slashes and a trailing ".git" with any slashes after it, so
        // "/owner/slug.git/" becomes "owner/slug".
        return path.replaceAll("^/+|(\\.git)?/*$", "");
    }

    /**
     * The values of an API list, page after page, up to a number of pages.
     */
    @NotNull
    static List getPages(@NotNull String path, int limit) {
        List values = new ArrayList();
        // The loop stops after limit pages or at an answer without a next link. An absolute next
        // URL resolves to itself against the API URL.
        for (int page = 0; path != null && page < limit; page++) {
            JSONObject json = (JSONObject) CLIENT.get(path, JSONObject.class);
            values.addAll(JsonHttpClient.convertList((JSONArray) JsonHttpClient.getRequiredValue(json, "values", JSONArray.class), JSONObject.class));
            path = (String) JsonHttpClient.getValue(json, "next", String.class);
        }
        return values;
    }

    @NotNull
    public String getFullName() {
        return fullName;
    }

    @Override
    @NotNull
    protected List loadPullRequests(@NotNull HostingConfiguration configuration) {
        List items = new ArrayList();
        // Integer.MAX_VALUE as the limit means every page of pull requests is read.
        for (Object json : getPages("repositories/" + fullName + "/pullrequests", Integer.MAX_VALUE)) {
            items.add(BitbucketRepositoryItem.parse((JSONObject) json, this, configuration));
        }
        return items;
    }

    @Override
    public String toString() {
        return fullName;
    }
}
