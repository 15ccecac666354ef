/*
 * Drives a completion list for a StyledText. attach hooks key, modify, focus and dispose
 * listeners. show finds the word start before the caret and opens a tool shell of matching words,
 * update refilters the list on each later change, and insert replaces the typed start with the
 * chosen word. start is shared by show, update and insert, while shell and list exist only while
 * the popup is open.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Offers the provider's words that start with the word before the caret in a list below it, on
 * Ctrl+Space or, when auto, as soon as a typed word matches. Up and Down choose, Enter, Tab or a
 * double-click inserts the word in place of the typed start, Escape closes.
 */
public final class SuggestionPopup {
  private final SuggestionProvider provider;
  private final boolean auto;
  private StyledText text;
  private Shell shell;
  /**
   * Fully qualified because java.util.List is also imported.
   */
  private org.eclipse.swt.widgets.List list;
  /**
   * Offset where the word being completed begins; show sets it, update and insert read it.
   */
  private int start;

  public SuggestionPopup(@NotNull SuggestionProvider provider) {
    this(provider, false);
  }

  public SuggestionPopup(@NotNull SuggestionProvider provider, boolean auto) {
    this.provider = provider;
    this.auto = auto;
  }

  public void attach(@NotNull StyledText text) {
    this.text = text;
    text.addVerifyKeyListener(this::keyPressed);
    // While the popup is open, every change refilters it. When it is closed and auto is set, only
    // a single inserted character with nothing replaced opens it, so pastes, deletions and
    // replacements don't.
    text.addExtendedModifyListener(e -> {
      if (isOpen()) {
        update();
      }
      else if (auto && e.length == 1 && e.replacedText.isEmpty()) {
        show();
      }
    });
    // Leaving the text closes the popup only after the deferred check in closeUnlessFocused.
    text.addListener(SWT.FocusOut, e -> closeUnlessFocused());
    text.addListener(SWT.Dispose, e -> close());
  }

  private boolean isOpen() {
    return shell != null && !shell.isDisposed();
  }

  public void close() {
    if (isOpen()) {
      shell.dispose();
    }
    shell = null;
  }

  private void keyPressed(VerifyEvent e) {
    // Ctrl+Space with no other modifier opens the list, and only when auto is off. The event is
    // consumed so no space is typed, and a list that is already open is rebuilt from scratch.
    if (!auto && e.keyCode == ' ' && (e.stateMask & SWT.MODIFIER_MASK) == SWT.CTRL) {
      e.doit = false;
      close();
      show();
    }
    else if (isOpen()) {
      // While the popup is open, keys are consumed unless the default branch lets them through, so
      // the arrows move the list selection instead of the caret.
      e.doit = false;
      switch (e.keyCode) {
        case SWT.ARROW_UP, SWT.ARROW_DOWN -> {
          int index = list.getSelectionIndex() + (e.keyCode == SWT.ARROW_UP ? -1 : 1);
          // Clamps the index: Up from the first item stays there, and Down with no selection
          // (index -1) goes to 0.
          list.select(Math.max(0, Math.min(list.getItemCount() - 1, index)));
          list.showSelection();
        }
        case SWT.CR, SWT.KEYPAD_CR, SWT.TAB -> insert();
        case SWT.ESC -> close();
        default -> e.doit = true;
      }
    }
  }

  private void show() {
    int caret = text.getCaretOffset();
    String content = text.getText();
    start = caret;
    // Walks back over non-separator characters: for "foo ba" with the caret at 6 and a space as
    // separator, start ends at 4 and the prefix is "ba".
    while (start > 0 && separators().indexOf(content.charAt(start - 1)) < 0) {
      start--;
    }
    // With auto an empty prefix opens nothing; Ctrl+Space with an empty prefix offers every word,
    // since an empty prefix matches all.
    if (auto && start == caret) {
      return;
    }
    List words = words(content.substring(start, caret));
    if (words.isEmpty()) {
      return;
    }
    shell = new Shell(text.getShell(), SWT.ON_TOP | SWT.TOOL);
    shell.setLayout(new FillLayout());
    list = new org.eclipse.swt.widgets.List(shell, SWT.SINGLE | SWT.V_SCROLL);
    list.addListener(SWT.DefaultSelection, e -> insert());
    list.addListener(SWT.FocusOut, e -> closeUnlessFocused());
    setItems(words);
    Point location = text.toDisplay(text.getLocationAtOffset(start));
    Point size = list.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    // The popup sits one line below the word start, is at least 150 pixels wide and is at most 200
    // pixels high.
    shell.setBounds(location.x, location.y + text.getLineHeight(), Math.max(150, size.x + 20), Math.min(200, size.y + 4));
    shell.setVisible(true);
  }

  private void update() {
    int caret = text.getCaretOffset();
    // A caret moved before start means the word was left, so the prefix is null and the popup
    // closes; it also closes once the prefix contains a separator.
    String prefix = caret < start ? null : text.getTextRange(start, caret - start);
    List words = prefix == null || prefix.chars().anyMatch(c -> separators().indexOf(c) >= 0) ? List.of() : words(prefix);
    if (words.isEmpty()) {
      close();
    }
    else {
      setItems(words);
    }
  }

  @NotNull
  private String separators() {
    AbstractTextInput input = AbstractTextInput.of(text);
    // Falls back to whitespace when the text has no AbstractTextInput.
    return input != null ? input.getSeparatorChars() : " \t\r\n";
  }

  @NotNull
  private List words(@NotNull String prefix) {
    // Case-insensitive starts-with test: the prefix "ba" accepts "Bar" and "base".
    return provider.suggest(word -> ((String)word).regionMatches(true, 0, prefix, 0, prefix.length()));
  }

  private void setItems(@NotNull List words) {
    list.setItems((String[])words.toArray(new String[0]));
    list.select(0);
  }

  private void insert() {
    // With no selection, the first item is taken.
    String word = list.getItem(Math.max(0, list.getSelectionIndex()));
    int caret = text.getCaretOffset();
    // The caret is read before closing, and the popup is closed before the replacement, so the
    // modify event that the replacement fires doesn't refilter a list that is still open.
    close();
    text.replaceTextRange(start, caret - start, word);
    text.setCaretOffset(start + word.length());
    text.setFocus();
  }

  private void closeUnlessFocused() {
    // Deferred so that focus has settled by the time it is checked; the popup closes only if
    // neither the text nor the list holds focus, so clicking into the list keeps it open.
    text.getDisplay().asyncExec(() -> {
      if (isOpen() && !text.isDisposed() && !text.isFocusControl() && !list.isFocusControl()) {
        close();
      }
    });
  }
}
