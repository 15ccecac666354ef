package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Where comments are made: a pull request or a commit of a hosted repository, or the repository.
 */
public interface CommentTarget {
    /**
     * The address of the hosting service's web pages.
     */
    @NotNull
    WebUrl getBaseUrl();
}
