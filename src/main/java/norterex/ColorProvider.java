package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The colours of the program's views, by key.
 */
public class ColorProvider {
    private final Display display;

    public ColorProvider(@NotNull Display display) {
        this.display = display;
    }

    /**
     * The colour of a key, or null for an unknown key.
     */
    @Nullable
    public Color getColor(@NotNull String key) {
        // Only comment.textForeground is known. Callers must not dispose the returned system
        // colour.
        return key.equals("comment.textForeground") ? display.getSystemColor(SWT.COLOR_LIST_FOREGROUND) : null;
    }
}
