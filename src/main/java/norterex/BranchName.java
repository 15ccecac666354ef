package norterex;

/**
 * A remote-tracking branch (see RefName.toBranch).
 */
public interface BranchName extends BranchRef {
}
