package norterex;

/**
 * The state of the view that shows a hosting provider's comments.
 */
public class ViewState {
    /**
     * One shared instance; the class holds no state of its own.
     */
    public static final ViewState DEFAULT = new ViewState();
}
