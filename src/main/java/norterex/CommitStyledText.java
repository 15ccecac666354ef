/*
 * StyledText subclass for the commit editor that repaints after scrolling, reports action failures
 * together with their action code, and on macOS moves the caret to the text start or end when a
 * line move has no effect.
 */
package norterex;

import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

class CommitStyledText
extends StyledText {
    final CommitMessageEditor owner;

    CommitStyledText(CommitMessageEditor commitMessageEditor, Composite parent, int style) {
        super(parent, style);
        this.owner = commitMessageEditor;
    }

    @Override
    public void scroll(int destX, int destY, int x, int y, int width, int height, boolean all) {
        super.scroll(destX, destY, x, y, width, height, all);
        // The whole widget is redrawn after each scroll, in addition to whatever super.scroll
        // repaints.
        this.redraw();
    }

    @Override
    public void invokeAction(int action) {
        int oldOffset = this.getCaretOffset();
        try {
            super.invokeAction(action);
        }
        catch (RuntimeException e) {
            // The action code goes into the message so the failure can be traced to the editing
            // command that caused it.
            throw new CommandException("action: " + action, e);
        }
        if (!Platform.isMacOs()) {
            return;
        }
        // An unchanged caret is taken to mean the line move hit the first or last line; any action
        // that moved the caret is left alone.
        if (this.getCaretOffset() != oldOffset) {
            return;
        }
        // On macOS, moving (or selecting) up or down past the first or last line jumps to the start or end of the text.
        switch (action) {
            case ST.SELECT_LINE_UP: {
                super.invokeAction(ST.SELECT_TEXT_START);
                break;
            }
            case ST.SELECT_LINE_DOWN: {
                super.invokeAction(ST.SELECT_TEXT_END);
                break;
            }
            case ST.LINE_UP: {
                super.invokeAction(ST.TEXT_START);
                break;
            }
            case ST.LINE_DOWN: {
                super.invokeAction(ST.TEXT_END);
                break;
            }
            default: {
                break;
            }
        }
    }
}
