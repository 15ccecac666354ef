package norterex;

/**
 * Where a context menu is opened (see RepositoryCommentSource.addPullRequestMenuItems).
 */
public final class MenuContext {
}
