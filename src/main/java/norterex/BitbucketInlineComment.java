package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

import static norterex.JsonHttpClient.getValue;

/**
 * A comment of a line of a file: of its new version ("to") or, without that, of its old one
 * ("from").
 */
public final class BitbucketInlineComment extends BitbucketComment {
    private final FilePath path;
    private final DiffSide side;
    private final int line;

    BitbucketInlineComment(@NotNull JSONObject json, @NotNull BitbucketTarget target, @NotNull EntryId id, @Nullable EntryType entryType) {
        super(json, target, id, entryType);
        // This is never null, since parse makes this kind only when inline/path exists.
        path = new FilePath((String) getValue(json, "inline/path", String.class));
        Number to = (Number) getValue(json, "inline/to", Number.class);
        Number from = (Number) getValue(json, "inline/from", Number.class);
        // The side is RIGHT when "to" is given or neither is. It is LEFT only for "from" alone.
        side = to != null || from == null ? DiffSide.RIGHT : DiffSide.LEFT;
        // With neither "to" nor "from", the line is 0.
        line = to != null ? to.intValue() : from != null ? from.intValue() : 0;
    }

    /**
     * The file and the side of the line.
     */
    @NotNull
    public Map.Entry<FilePath, DiffSide> getPosition() {
        return Map.entry(path, side);
    }

    @Override
    @NotNull
    public DiffSide getSide() {
        return side;
    }

    public int getLine() {
        return line;
    }
}
