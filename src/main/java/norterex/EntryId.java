package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies a pull request: its repository (owner and slug) and its number; a commit's comments
 * have number 0.
 */
public final class EntryId {
    private final Owner owner;
    private final String slug;
    private final int number;

    public EntryId(@NotNull String fullName, int number) {
        // The owner is the text before the first '/', and the slug is everything after it. For
        // example, "team/repo/x" gives owner team and slug repo/x. A name without '/' throws.
        this.owner = new Owner(fullName.substring(0, fullName.indexOf('/')));
        this.slug = fullName.substring(fullName.indexOf('/') + 1);
        this.number = number;
    }

    @NotNull
    public Owner getOwner() {
        return owner;
    }

    @NotNull
    public String getSlug() {
        return slug;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return owner.getName() + "/" + slug + "#" + number;
    }
}
