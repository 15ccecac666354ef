package norterex;

/**
 * Builds a context menu (see ActionList.fill).
 */
public class MenuBuilder extends ActionList {
    public void addSeparator() {
        // A null entry stands for a separator in the list.
        add(null);
    }
}
