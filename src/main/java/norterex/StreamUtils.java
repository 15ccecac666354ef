package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public final class StreamUtils {
  private StreamUtils() {
  }

  /**
   * Copies until the end of the input; neither stream is closed.
   */
  public static long copy(@NotNull InputStream in, @NotNull OutputStream out) throws IOException {
    // transferTo reads to the end of the stream and returns the byte count; after an IOException
    // part may already be written.
    return in.transferTo(out);
  }
}
