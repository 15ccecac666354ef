package norterex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns a side's bytes into text by the name of its encoding (UTF-8 when it has none); a
 * byte-order mark is dropped.
 */
public final class DiffDecoder {
    private final Charset charset;

    private DiffDecoder(Charset charset) {
        this.charset = charset;
    }

    @NotNull
    public static DiffDecoder forName(@Nullable String encodingName) {
        // Charset.forName throws for an unknown or illegal name. A null name falls back to UTF-8.
        return new DiffDecoder(encodingName != null ? Charset.forName(encodingName) : StandardCharsets.UTF_8);
    }

    @NotNull
    public String decode(@NotNull byte[] bytes) {
        String text = new String(bytes, charset);
        // Only one leading U+FEFF is dropped, whatever the charset.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }
}
