/*
 * Supplies word suggestions from the editor's current word sets, offering words that match the
 * filter and falling back to every known word.
 */
package norterex;

import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

class CommitWordProvider
extends SuggestionProvider {
    final Supplier wordsSupplier;
    final CommitMessageEditor editor;

    CommitWordProvider(CommitMessageEditor commitMessageEditor, Supplier supplier) {
        this.editor = commitMessageEditor;
        this.wordsSupplier = supplier;
    }

    @Override
    public List suggest(Predicate filter) {
        WordSets wordSets = (WordSets)this.wordsSupplier.get();
        HashSet<String> primaryWords = new HashSet<String>();
        HashSet<String> secondaryWords = new HashSet<String>();
        collectMatching(wordSets.primary, filter, true, primaryWords);
        collectMatching(wordSets.secondary, filter, true, secondaryWords);
        // Without any match, all words are offered.
        if (primaryWords.size() + secondaryWords.size() == 0) {
            collectAll(wordSets.primary, true, primaryWords);
            collectAll(wordSets.secondary, true, secondaryWords);
        }
        // Words present in both sets are kept only in the primary list, which comes first: primary
        // {a, b} and secondary {b, c} give a list of a and b followed by c alone.
        secondaryWords.removeAll(primaryWords);
        return ListUtils.concat(new List[]{toList(primaryWords), toList(secondaryWords)});
    }
}
