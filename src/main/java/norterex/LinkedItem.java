package norterex;

/**
 * The pull request that a local branch was fetched for, by number.
 */
public final class LinkedItem {
    /**
     * The number alone identifies the pull request.
     */
    private final int number;

    LinkedItem(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
