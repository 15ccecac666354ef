/*
 * Fixed English strings for commit-related labels, captions, prompts and hints, returned as
 * literals.
 */
package norterex;

public final class CommitStrings {
    public static String commitText() {
        return "Commit";
    }

    public static String selectCommitMessageLabel() {
        return "Select Commit Message";
    }

    public static String selectText() {
        return "Select";
    }

    public static String amendLastCommitLabel() {
        return "Amend last commit";
    }

    /**
     * This is the only string passed through Translations.translate; several others return the
     * same literal untranslated.
     */
    public static String localizedCommitText() {
        return Translations.translate("Commit");
    }

    public static String commitCaption() {
        return "Commit";
    }

    public static String commitTooltip() {
        return "Commit local changes.";
    }

    public static String selectCommitPrompt() {
        return "Select a commit";
    }

    public static String selectCommitHint() {
        return "Choose the commit whose message should be used.";
    }

    public static String commitLabel() {
        return "Commit";
    }
}
