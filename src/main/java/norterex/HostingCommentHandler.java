/*
 * Base of a provider's comment handler; it keeps the preferences and the provider it was made
 * with, for subclasses to use.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The comment handler of a provider.
 */
public abstract class HostingCommentHandler implements CommentHandler {
    protected final Preferences prefs;
    protected final AbstractHostingProvider provider;

    protected HostingCommentHandler(@NotNull Preferences prefs, @NotNull AbstractHostingProvider provider) {
        this.prefs = prefs;
        this.provider = provider;
    }
}
