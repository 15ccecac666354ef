package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.NotNull;

/**
 * Builds a rich text, piece by piece: text, bold text, line breaks, bullet items and links that
 * carry an action; show puts it into a styled text. A search hands one to the entries that it
 * visits: they read its query and add their matching text in the colours set for it.
 */
public class GraphEvent {
  /**
   * Group 1 is bold text between asterisks, with no asterisk or line break inside. Groups 2 and 3
   * are a link's action and label: the action has no whitespace, and it ends at the first space.
   * For example, "[open Show log]" gives the action "open" and the label "Show log".
   */
  private static final Pattern MARKUP = Pattern.compile("\\*([^*\\n]+)\\*|\\[(\\S+) ([^\\]]+)\\]");

  private final StringBuilder text = new StringBuilder();
  private final List<StyleRange> styles = new ArrayList<>();
  private final List<int[]> bullets = new ArrayList<>();
  private int foreground;
  private int background;

  public void addText(@NotNull String text) {
    // Zero in both ids means no colour is set. Uncoloured text gets no style range, so the range
    // list holds only text that needs one.
    if (foreground != 0 || background != 0) {
      // The colour ids ride in the range's data, and show turns them into system colours. Building
      // the text therefore needs no display.
      add(text).data = new int[]{foreground, background};
    }
    else {
      this.text.append(text);
    }
  }

  /**
   * The text that a search looks for; none by default, which every text holds.
   */
  @NotNull
  public String getQuery() {
    return "";
  }

  /**
   * The level of the entries added next, 1 for a match and 2 for its surroundings; the text shows
   * every level alike.
   */
  public void setLevel(int level) {
  }

  /**
   * The SWT colour ids of the text added next.
   */
  public void setColors(int foreground, int background) {
    this.foreground = foreground;
    this.background = background;
  }

  public void addBold(@NotNull String text) {
    // Bold text and links take no colour from setColors.
    StyleRange style = add(text);
    style.fontStyle = SWT.BOLD;
  }

  /**
   * Adds a link whose click hands the action to the handler given to show.
   */
  public void addLink(@NotNull String text, @NotNull String action) {
    StyleRange style = add(text);
    style.underline = true;
    style.underlineStyle = SWT.UNDERLINE_LINK;
    style.data = action;
  }

  /**
   * Adds a text in which *words* show in bold and [ACTION label] is a link.
   */
  public void addMarkup(@NotNull String text) {
    Matcher matcher = MARKUP.matcher(text);
    int end = 0;
    while (matcher.find()) {
      addText(text.substring(end, matcher.start()));
      if (matcher.group(1) != null) {
        addBold(matcher.group(1));
      }
      else {
        addLink(matcher.group(3), matcher.group(2));
      }
      end = matcher.end();
    }
    // This adds the text after the last match, or the whole text when nothing matched.
    addText(text.substring(end));
  }

  public void addBreaks(int count) {
    for (int i = 0; i < count; i++) {
      text.append('\n');
    }
  }

  /**
   * Makes the current line a bullet item, numbered or with a dot.
   */
  public void setBullet(boolean numbered) {
    int line = (int)text.chars().filter(c -> c == '\n').count();
    bullets.add(new int[]{line, numbered ? 1 : 0});
  }

  /**
   * Shows the text in the widget; a click on a link hands its action to the handler.
   */
  public void show(@NotNull StyledText widget, @NotNull Consumer<String> handler) {
    widget.setText(text.toString());
    for (StyleRange style : styles) {
      // An int[] in data marks coloured text and a String marks a link. actionAt relies on this
      // split, so colours must never be stored as a String.
      if (style.data instanceof int[]) {
        int[] colors = (int[])style.data;
        style.foreground = colors[0] != 0 ? widget.getDisplay().getSystemColor(colors[0]) : null;
        style.background = colors[1] != 0 ? widget.getDisplay().getSystemColor(colors[1]) : null;
      }
    }
    // setStyleRanges wants ranges in order and not overlapping. add gives that, because each range
    // starts where the text ended.
    widget.setStyleRanges(styles.toArray(new StyleRange[0]));
    StyleRange metrics = new StyleRange();
    // This reserves 24 pixels at the start of each bullet line for the marker.
    metrics.metrics = new GlyphMetrics(0, 0, 24);
    Bullet dot = new Bullet(ST.BULLET_DOT, metrics);
    Bullet number = new Bullet(ST.BULLET_NUMBER | ST.BULLET_TEXT, metrics);
    // The number is followed by ".", so items read "1.", "2.", and so on.
    number.text = ".";
    for (int[] bullet : bullets) {
      widget.setLineBullet(bullet[0], 1, bullet[1] == 1 ? number : dot);
    }
    widget.addListener(SWT.MouseUp, e -> {
      // Only a left-button click follows a link.
      String action = e.button == 1 ? actionAt(widget, e.x, e.y) : null;
      if (action != null) {
        handler.accept(action);
      }
    });
    widget.addListener(SWT.MouseMove, e -> widget.setCursor(actionAt(widget, e.x, e.y) != null ? widget.getDisplay().getSystemCursor(SWT.CURSOR_HAND) : null));
  }

  private static String actionAt(StyledText widget, int x, int y) {
    // A point over no character gives a negative offset, which means no link.
    int offset = widget.getOffsetAtPoint(new Point(x, y));
    StyleRange style = offset >= 0 ? widget.getStyleRangeAtOffset(offset) : null;
    return style != null && style.data instanceof String ? (String)style.data : null;
  }

  private StyleRange add(String text) {
    StyleRange style = new StyleRange();
    // The start must be taken before the append, so the range covers the new text.
    style.start = this.text.length();
    style.length = text.length();
    styles.add(style);
    this.text.append(text);
    return style;
  }
}
