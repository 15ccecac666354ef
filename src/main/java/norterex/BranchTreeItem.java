package norterex;

/**
 * An item of the branch tree: a pull request node or a local branch with a pull request.
 */
public interface BranchTreeItem {
}
