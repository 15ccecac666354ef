package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Placeholder of the application area's rich text builder, with the members that the hosting
 * provider calls.
 */
public class GraphEvent {
    private final StringBuilder text = new StringBuilder();

    public void addText(@NotNull String text) {
        this.text.append(text);
    }

    /**
     * The text that a search looks for.
     */
    @NotNull
    public String getQuery() {
        return "";
    }

    /**
     * The level of the text added next: 1 for a match, 2 for the text around it.
     */
    public void setLevel(int level) {
    }

    /**
     * The SWT colour ids of the text added next.
     */
    public void setColors(int foreground, int background) {
    }
}
