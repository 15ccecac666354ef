package norterex;

import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

public final class Styling {
  private Styling() {
  }

  /**
   * Gives the text its margins; without alwaysShowScrollBars the scroll bars show only when needed.
   */
  public static void apply(@NotNull StyledText text, boolean alwaysShowScrollBars) {
    // Margins in pixels: 4 left, 2 top, 4 right, 2 bottom.
    text.setMargins(4, 2, 4, 2);
    text.setAlwaysShowScrollBars(alwaysShowScrollBars);
  }
}
