package norterex;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

/**
 * The actions of a context menu; null stands for a separator.
 */
public class ActionList extends ArrayList<MenuAction> {
    /**
     * Adds an item per action to the menu.
     */
    public void fill(@NotNull Menu menu) {
        for (MenuAction action : this) {
            // A null entry becomes a separator and gets no text or listener.
            MenuItem item = new MenuItem(menu, action != null ? SWT.PUSH : SWT.SEPARATOR);
            if (action != null) {
                item.setText(action.getName());
                item.setEnabled(action.isEnabled());
                item.addListener(SWT.Selection, e -> action.run());
            }
        }
    }
}
