package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The fetched head of a pull request (refs/pulls/N), as the provider that found it adds it.
 */
public final class RefNode implements Node {
    private final GitRef ref;
    private final EntryType entryType;
    private final AbstractHostingProvider provider;

    /**
     * The ref, its entry type and the provider are fixed at construction.
     */
    public RefNode(@NotNull GitRef ref, @NotNull EntryType entryType, @NotNull AbstractHostingProvider provider) {
        this.ref = ref;
        this.entryType = entryType;
        this.provider = provider;
    }

    @NotNull
    public GitRef getRef() {
        return ref;
    }

    @NotNull
    public EntryType getEntryType() {
        return entryType;
    }

    @NotNull
    public AbstractHostingProvider getProvider() {
        return provider;
    }
}
