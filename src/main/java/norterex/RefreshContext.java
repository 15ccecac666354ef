/*
 * Opens the repository once, at construction, to snapshot the refs that point to an object, and
 * keeps them with the repository's key. The context then stands in for both the repository state
 * and the branch list by returning itself. A static helper reopens the repository on each call to
 * resolve an id.
 */
package norterex;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A repository as a refresh read it: its refs. The context is its own repository state and
 * branch list.
 */
public final class RefreshContext {
    private final RepositoryKey key;
    private final Set<GitRef> refs = new LinkedHashSet<>();

    /**
     * SneakyThrows lets an IOException from opening or reading the repository escape unchecked, so
     * construction fails when no repository can be opened.
     */
    @SneakyThrows
    public RefreshContext(@NotNull RepositoryKey key) {
        this.key = key;
        try (Repository repository = open(key.getPath())) {
            for (Ref ref : repository.getRefDatabase().getRefs()) {
                // Refs with no object id, such as a symbolic ref whose target does not exist yet,
                // are left out of the set.
                if (ref.getObjectId() != null) {
                    refs.add(new GitRef(ref.getName(), new EntryType(ref.getObjectId())));
                }
            }
        }
    }

    @NotNull
    static Repository open(@NotNull Path workTree) throws java.io.IOException {
        // findGitDir searches from the working tree upward for the git directory, and
        // setMustExist(true) makes build throw when none is found.
        return new FileRepositoryBuilder().findGitDir(workTree.toFile()).setMustExist(true).build();
    }

    /**
     * The commit that a full or abbreviated id names in the repository, or null.
     */
    @Nullable
    static EntryType resolve(@NotNull RepositoryKey key, @Nullable String id) {
        try (Repository repository = open(key.getPath())) {
            ObjectId commit = id != null ? repository.resolve(id) : null;
            return commit != null ? new EntryType(commit) : null;
        }
        catch (Exception e) {
            // Any failure, such as a missing repository or an abbreviation that matches several
            // objects, gives null, the same as an id that names nothing.
            return null;
        }
    }

    @NotNull
    public RepositoryKey getKey() {
        return key;
    }

    @NotNull
    public RefreshContext getRepositoryState() {
        return this;
    }

    @NotNull
    public RefreshContext getBranches() {
        return this;
    }

    @NotNull
    public Set<GitRef> getRefs() {
        return refs;
    }
}
