package norterex;

import org.eclipse.swt.SWT;

/**
 * The SWT colours of comments that match a search.
 */
public final class CommentStyles {
    /**
     * SWT system colour constants, not Color objects. Resolve them with Display.getSystemColor.
     */
    public static final int MATCH_FOREGROUND = SWT.COLOR_BLACK;
    public static final int MATCH_BACKGROUND = SWT.COLOR_YELLOW;

    private CommentStyles() {
    }
}
