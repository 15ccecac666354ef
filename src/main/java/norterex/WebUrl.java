/*
 * Wraps a URL string as given; resolve builds addresses below it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The address of a web page.
 */
public final class WebUrl {
    private final String url;

    private WebUrl(@NotNull String url) {
        this.url = url;
    }

    @NotNull
    public static WebUrl of(@NotNull String url) {
        return new WebUrl(url);
    }

    /**
     * The page of path on host, over https.
     */
    @NotNull
    public static WebUrl create(@NotNull String host, @NotNull PathResolver path) {
        // The host and the resolver's path are joined with one slash, unescaped.
        return new WebUrl("https://" + host + "/" + path.getPath());
    }

    @NotNull
    public WebUrl resolve(@NotNull String path) {
        // Adds a slash only when the URL does not end with one, so "a" and "a/" resolved with "b"
        // both give "a/b".
        return new WebUrl(url.endsWith("/") ? url + path : url + "/" + path);
    }

    @NotNull
    public String asString() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }
}
