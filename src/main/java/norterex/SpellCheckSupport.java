/*
 * Ties a SpellCheckProvider to a StyledText. attach builds an instance and runs a first check, and
 * every later Modify event reruns check. check stores the results and replaces the text's style
 * ranges with red squiggly underlines. A MenuDetect event rebuilds the private context menu from
 * the result under the mouse or caret, and choosing an item replaces that word.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Underlines the misspelled words of a StyledText after each change and offers their suggestions
 * on the context menu; choosing one replaces the word.
 */
public final class SpellCheckSupport {
  private final SpellCheckProvider provider;
  private final StyledText text;
  private final Menu menu;
  /**
   * Results of the latest check, empty before the first one; resultAt searches them.
   */
  private List<SpellCheckResult> results = Collections.emptyList();

  private SpellCheckSupport(@NotNull SpellCheckProvider provider, @NotNull StyledText text) {
    this.provider = provider;
    this.text = text;
    this.menu = new Menu(text);
    text.setMenu(menu);
    text.addListener(SWT.Modify, e -> check());
    text.addListener(SWT.MenuDetect, this::fillMenu);
  }

  /**
   * Nothing is checked when the supplier gives no provider.
   */
  public static void attach(@NotNull Supplier supplier, @NotNull StyledText text, @NotNull ProgressListener progress) {
    SpellCheckProvider provider = (SpellCheckProvider)supplier.get();
    if (provider != null) {
      // The instance stays reachable through the listeners it registered on text, so no reference
      // is kept here.
      new SpellCheckSupport(provider, text).check();
    }
  }

  private void check() {
    results = new ArrayList<>(provider.findSuggestions(text.getText()));
    List<StyleRange> ranges = new ArrayList<>();
    for (SpellCheckResult result : results) {
      StyleRange range = new StyleRange(result.getOffset(), result.getWord().length(), null, null);
      range.underline = true;
      range.underlineStyle = SWT.UNDERLINE_SQUIGGLE;
      range.underlineColor = text.getDisplay().getSystemColor(SWT.COLOR_RED);
      ranges.add(range);
    }
    // setStyleRanges replaces all styles of the text, so underlines from the previous check
    // disappear.
    text.setStyleRanges(ranges.toArray(new StyleRange[0]));
  }

  private void fillMenu(Event e) {
    // The last opening's items are disposed first, so the menu holds only the current word's
    // suggestions.
    for (MenuItem item : menu.getItems()) {
      item.dispose();
    }
    // A mouse request maps the click point to a text offset; a keyboard request uses the caret.
    int offset = e.detail == SWT.MENU_MOUSE ? text.getOffsetAtPoint(text.toControl(e.x, e.y)) : text.getCaretOffset();
    SpellCheckResult result = resultAt(offset);
    if (result == null || result.getSuggestions().isEmpty()) {
      // doit false keeps the menu from opening when there is nothing to offer.
      e.doit = false;
      return;
    }
    for (String suggestion : result.getSuggestions()) {
      MenuItem item = new MenuItem(menu, SWT.PUSH);
      item.setText(suggestion);
      // Replaces the word at the offset and length recorded when it was checked.
      item.addListener(SWT.Selection, event -> text.replaceTextRange(result.getOffset(), result.getWord().length(), suggestion));
    }
  }

  @Nullable
  private SpellCheckResult resultAt(int offset) {
    for (SpellCheckResult result : results) {
      // Both ends count, so a caret right after the last letter still finds the word: a 5-letter
      // word at offset 10 matches offsets 10 to 15.
      if (offset >= result.getOffset() && offset <= result.getOffset() + result.getWord().length()) {
        return result;
      }
    }
    return null;
  }
}
