package norterex;

/**
 * The places of the branch tree's categories: local branches, remote branches, tags, stashes.
 */
public final class CategoryOrder {
    /**
     * Places count from 0, so the fourth category, stashes, is 3.
     */
    public static final int LAST = 3;
}
