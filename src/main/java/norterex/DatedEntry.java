package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A comment of a hosting service: its text, author and date, and where it was made.
 */
public abstract class DatedEntry {
    /**
     * The key of a draft in CommentDialogHandler.
     */
    private final long id;
    private final String text;
    private final Owner author;
    private final Date date;
    private final CommentTarget target;
    private final EntryId entryId;
    private final boolean deleted;

    protected DatedEntry(long id, @NotNull String text, @NotNull Owner author, @NotNull Date date, @NotNull CommentTarget target,
                         @NotNull EntryId entryId, boolean deleted) {
        this.id = id;
        this.text = text;
        this.author = author;
        // Date is mutable and kept as passed, so changes made through getDate reach the entry.
        this.date = date;
        this.target = target;
        this.entryId = entryId;
        this.deleted = deleted;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public String getText() {
        return text;
    }

    @NotNull
    public Owner getAuthor() {
        return author;
    }

    @NotNull
    public Date getDate() {
        return date;
    }

    /**
     * The pull request or commit that the comment belongs to.
     */
    @NotNull
    public CommentTarget getTarget() {
        return target;
    }

    /**
     * The pull request (number 0 for a commit) and its repository.
     */
    @NotNull
    public EntryId getEntryId() {
        return entryId;
    }

    /**
     * A deleted comment stays while it has replies.
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * The side of the diff that an inline comment belongs to; null for other comments.
     */
    @Nullable
    public DiffSide getSide() {
        // The default for comments that are not inline. An override gives the side.
        return null;
    }
}
