package norterex;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

import static norterex.JsonHttpClient.getValue;

/**
 * A comment of a Bitbucket pull request or commit, read from the API's JSON.
 */
public abstract class BitbucketComment extends DatedEntry {
    private final EntryType entryType;
    private final Long parentId;
    private BitbucketComment parent;

    protected BitbucketComment(@NotNull JSONObject json, @NotNull BitbucketTarget target, @NotNull EntryId id, @Nullable EntryType entryType) {
        // Only id is required. A missing text or user gives "", a missing date gives the epoch,
        // and deleted is true only for an explicit true.
        super(((Number) JsonHttpClient.getRequiredValue(json, "id", Number.class)).longValue(),
                java.util.Objects.toString(getValue(json, "content/raw", String.class), ""),
                new Owner(java.util.Objects.toString(getValue(json, "user/display_name", String.class), "")),
                parseDate((String) getValue(json, "created_on", String.class)), target, id,
                Boolean.TRUE.equals(getValue(json, "deleted", Boolean.class)));
        this.entryType = entryType;
        Number parentId = (Number) getValue(json, "parent/id", Number.class);
        // A null parentId marks a top-level comment.
        this.parentId = parentId != null ? parentId.longValue() : null;
    }

    private static Date parseDate(@Nullable String date) {
        // This needs ISO-8601 with an offset. Other text throws DateTimeParseException.
        return date != null ? Date.from(OffsetDateTime.parse(date).toInstant()) : new Date(0);
    }

    /**
     * An inline comment if the JSON has a path, else a comment of the whole pull request or commit.
     */
    @NotNull
    static BitbucketComment parse(@NotNull JSONObject json, @NotNull BitbucketTarget target, @NotNull EntryId id, @Nullable EntryType commit) {
        // The kind is decided by the presence of inline/path alone.
        return getValue(json, "inline/path", String.class) != null
                ? new BitbucketInlineComment(json, target, id, commit)
                : new BitbucketBranchComment(json, target, id, commit);
    }

    /**
     * Gives each reply its parent among the comments.
     */
    static void link(@NotNull List<BitbucketComment> comments) {
        // One map serves all targets given. For a duplicate id, the later comment wins.
        Map<Long, BitbucketComment> byId = new HashMap<>();
        for (BitbucketComment comment : comments) {
            byId.put(comment.getId(), comment);
        }
        for (BitbucketComment comment : comments) {
            // A parent not in the list, for example beyond the page limit, leaves parent null.
            // This must run after every comment is loaded.
            comment.parent = comment.parentId != null ? byId.get(comment.parentId) : null;
        }
    }

    /**
     * The commit that the comment is shown at: the commit's, or the head of the pull request.
     */
    @Nullable
    public EntryType getEntryType() {
        return entryType;
    }

    /**
     * Where the comment was made: "pullrequests/N" or "commit/ID".
     */
    @NotNull
    public String getTargetPath() {
        return ((BitbucketTarget) getTarget()).getPath();
    }

    @Nullable
    public BitbucketComment getParent() {
        return parent;
    }
}
