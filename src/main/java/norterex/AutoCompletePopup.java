/*
 * Attaches a suggestion popup to a styled text and fills it from the supplier's current projects
 * each time the popup asks. The refresh method lets the owner close the popup once the text is
 * disabled.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

/**
 * Offers the supplied projects' names as soon as a typed word starts one.
 */
final class AutoCompletePopup {
  private final StyledText text;
  private final SuggestionPopup popup;

  AutoCompletePopup(@NotNull StyledText text, CompletionHandler commitHandler, @NotNull CommitSettings settings, @NotNull Supplier projects) {
    this.text = text;
    this.popup = new SuggestionPopup(new SuggestionProvider() {
      @Override
      public List suggest(@NotNull Predicate filter) {
        List names = new ArrayList();
        for (Object project : (Collection)projects.get()) {
          // Each project is compared and listed by its String.valueOf form, so a null entry shows
          // as the word null.
          if (filter.test(String.valueOf(project))) {
            names.add(String.valueOf(project));
          }
        }
        return names;
      }
    }, true);
    popup.attach(text);
  }

  /**
   * Closes the popup while the text is disabled.
   */
  void refresh() {
    if (!text.isEnabled()) {
      popup.close();
    }
  }
}
