/*
 * Spell-check provider for the commit editor that drops findings for words occurring in the
 * editor's known paths.
 */
package norterex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

class CommitSpellChecker
extends SpellCheckProvider {
    final CommitMessageEditor editor;

    protected CommitSpellChecker(CommitMessageEditor commitMessageEditor, SpellChecker checker) {
        super(checker);
        this.editor = commitMessageEditor;
    }

    @Override
    public List findSuggestions(String text) {
        List suggestions = super.findSuggestions(text);
        // Filtering runs only when a words supplier is set and there is something to filter;
        // otherwise the base results are returned unchanged.
        if (this.editor.wordsSupplier != null && suggestions.size() > 0) {
            WordSets wordSets = (WordSets)this.editor.wordsSupplier.get();
            HashSet words = new HashSet<>();
            this.collectWords(wordSets.primary, words);
            this.collectWords(wordSets.secondary, words);
            // Words taken from the known paths are not reported as misspelled.
            suggestions.removeIf((Predicate<SpellCheckResult>) result -> words.contains(result.getWord()));
            return suggestions;
        }
        return suggestions;
    }

    private void collectWords(Collection<? extends PathResolver> resolvers, Set<String> words) {
        for (PathResolver resolver : resolvers) {
            // Each path is split at slashes and dots and empty pieces are skipped, so
            // "src/main/Foo.java" contributes src, main, Foo and java.
            for (String s : (List<String>)StringUtils.split(resolver.getPath(), "/.", false)) {
                if (s.length() <= 0) continue;
                words.add(s);
            }
        }
    }
}
