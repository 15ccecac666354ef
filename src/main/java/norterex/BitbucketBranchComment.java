package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * A comment of a whole Bitbucket pull request or commit.
 */
public final class BitbucketBranchComment extends BitbucketComment {
    /**
     * Only the missing inline/path sets this kind apart; all fields are read by BitbucketComment.
     */
    BitbucketBranchComment(@NotNull JSONObject json, @NotNull BitbucketTarget target, @NotNull EntryId id, @Nullable EntryType entryType) {
        super(json, target, id, entryType);
    }
}
