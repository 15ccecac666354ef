package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How the changed lines of a comparison are compared inside.
 */
public final class DiffOptions {
    private final WhitespaceIgnoreType whitespaceIgnoreType;

    public DiffOptions(@NotNull WhitespaceIgnoreType whitespaceIgnoreType) {
        this.whitespaceIgnoreType = whitespaceIgnoreType;
    }

    /**
     * The inner-line comparator: shifted and trimmed changes; a block whose lines are changed by
     * 70% or more on both sides gets none once it has three lines or more.
     */
    @NotNull
    DiffComparator createComparator() {
        // Each call makes a new comparator with its own Tokenizer.
        return new TokenDiffer(new Tokenizer(), whitespaceIgnoreType, true, true, false, 0.7, 3, 3, 4, 8);
    }
}
