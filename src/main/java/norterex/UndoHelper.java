/*
 * Keeps two stacks of inverse edits for one StyledText. Each user change pushes its inverse on the
 * undo stack and empties redo. Undoing or redoing applies the top edit and pushes that change's
 * own inverse on the other stack.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

/**
 * Undo (Ctrl+Z) and redo (Ctrl+Y or Ctrl+Shift+Z) of each change of a StyledText.
 */
public final class UndoHelper {
  private record Edit(int start, int length, String text) {
  }

  private final StyledText text;
  private final Deque<Edit> undo = new ArrayDeque<>();
  private final Deque<Edit> redo = new ArrayDeque<>();
  /**
   * Set while an edit is being applied, so the modify listener neither records it nor clears redo.
   */
  private boolean applying;

  public UndoHelper(@NotNull StyledText text) {
    this.text = text;
    text.addExtendedModifyListener(e -> {
      if (!applying) {
        undo.push(new Edit(e.start, e.length, e.replacedText));
        redo.clear();
      }
    });
    text.addVerifyKeyListener(e -> {
      if ((e.stateMask & SWT.MOD1) == 0 || e.keyCode != 'z' && e.keyCode != 'y') {
        return;
      }
      e.doit = false;
      if (e.keyCode == 'z' && (e.stateMask & SWT.SHIFT) == 0) {
        undo();
      }
      else {
        redo();
      }
    });
  }

  public void undo() {
    apply(undo, redo);
  }

  public void redo() {
    apply(redo, undo);
  }

  /**
   * Forgets all changes.
   */
  public void reset() {
    undo.clear();
    redo.clear();
  }

  private void apply(Deque<Edit> from, Deque<Edit> to) {
    Edit edit = from.poll();
    if (edit == null) {
      return;
    }
    // Read before replacing. Typing "ab" over "x" at 3 stores Edit(3, 2, "x"); undo reads "ab",
    // restores "x" and pushes Edit(3, 1, "ab").
    String replaced = text.getTextRange(edit.start, edit.length);
    applying = true;
    try {
      text.replaceTextRange(edit.start, edit.length, edit.text);
    }
    finally {
      applying = false;
    }
    to.push(new Edit(edit.start, edit.text.length(), replaced));
    text.setSelection(edit.start + edit.text.length());
  }
}
