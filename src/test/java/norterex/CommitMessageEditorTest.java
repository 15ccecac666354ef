/*
 * Drives CommitMessageEditor through its StyledText with synthetic key, menu and modify events. It
 * covers line-ending normalization, undo and redo, enabling, logging of a failing setText, spell
 * checking against a dictionary file, and completion of words taken from file paths. Settings live
 * in a temporary directory for the class. After each test the shell is disposed and the dictionary
 * preference reset, because one test sets it.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommitMessageEditorTest {
  @TempDir
  static Path dir;
  private final Shell shell = new Shell(Display.getDefault());

  @BeforeAll
  static void settingsDir() {
    System.setProperty("norterex.settingsDir", dir.toString());
  }

  @AfterEach
  void dispose() {
    shell.dispose();
    Settings.getInstance().setString(Preferences.DICTIONARY, null);
  }

  /**
   * The flag is passed on to CommitSettings, and a non-editable editor starts disabled.
   */
  private CommitMessageEditor editor(boolean editable) {
    shell.setLayout(new GridLayout());
    return new CommitMessageEditor("", false, new Point(100, 50), new CommitSettings(new Preferences(Settings.getInstance()), editable), null, shell);
  }

  /**
   * A plain key carries its own character. With any modifier, as for MOD1+z, the character stays
   * 0.
   */
  private static void key(StyledText text, int keyCode, int stateMask) {
    Event event = new Event();
    event.keyCode = keyCode;
    event.character = stateMask == 0 ? (char)keyCode : 0;
    event.stateMask = stateMask;
    text.notifyListeners(SWT.KeyDown, event);
  }

  @Test
  void editsMessage() {
    CommitMessageEditor editor = editor(true);
    StyledText text = editor.getTextWidget();
    List<String> modified = new ArrayList<>();
    editor.addModifyListener(() -> modified.add(text.getText()));
    // CRLF and a lone CR both become LF in getMessage, and the modify listener already sees the
    // normalized text.
    editor.setText("fix\r\nsecond line\rthird");
    assertEquals("fix\nsecond line\nthird", editor.getMessage());
    assertEquals("fix\nsecond line\nthird", modified.get(0));
    key(text, 'z', SWT.MOD1);
    assertEquals("fix\nsecond line\nthird", editor.getMessage(), "setText clears undo");
    text.setSelection(0);
    // NUL characters are dropped, whether inserted into the widget or passed to setText: "x\0"
    // followed by "a\0bfix..." reads back as "xabfix...".
    text.insert("a\0b");
    editor.setText("x\0" + editor.getMessage());
    assertEquals("xab", editor.getMessage().substring(0, 3));
    editor.selectLine(1);
    assertEquals(7 + 11, text.getCaretOffset());
    editor.selectLine(3);
    editor.selectLine(-1);
    assertEquals(18, text.getCaretOffset());
    shell.open();
    text.setFocus();
    assertTrue(editor.hasFocus());
  }

  @Test
  void nonEditableMessageStartsDisabled() {
    CommitMessageEditor editor = editor(false);
    assertFalse(editor.getTextWidget().isEnabled());
    // A disabled editor tags its widget with the skin class "disabled", and enabling the editor
    // removes the tag.
    assertEquals("disabled", editor.getTextWidget().getData("org.eclipse.swt.skin.class"));
    editor.setEnabled(true);
    assertNull(editor.getTextWidget().getData("org.eclipse.swt.skin.class"));
  }

  @Test
  void failingSetTextLogsBothTexts() {
    CommitMessageEditor editor = editor(true);
    editor.setText("old");
    List<String> logged = new ArrayList<>();
    // The filter collects each message and returns false, so records are captured but not
    // published.
    Logger.getLogger("commitMessageEditor").setFilter(record -> !logged.add(record.getMessage()));
    // This listener makes every text change throw, so the next setText fails.
    editor.getTextWidget().addListener(SWT.Modify, e -> { throw new IllegalStateException("boom"); });
    try {
      assertThrows(IllegalStateException.class, () -> editor.setText("new\n"));
    }
    finally {
      Logger.getLogger("commitMessageEditor").setFilter(null);
    }
    // Both the attempted and the previous text are logged escaped and with their lengths; "new\n"
    // counts as 4 chars.
    assertEquals(List.of("Failed to set text: \"new\\n\" (4 chars)", "Previous text: \"old\" (3 chars)"), logged);
  }

  @Test
  void spellCheck() throws Exception {
    Path words = Files.writeString(dir.resolve("words"), "fix\nthe\nbug\nin\nparser\ntea\n");
    CommitMessageEditor unchecked = editor(true);
    // Without a dictionary preference no word is marked.
    unchecked.setText("Fix teh bugg");
    assertEquals(0, unchecked.getTextWidget().getStyleRanges().length);

    Settings.getInstance().setString(Preferences.DICTIONARY, words.toString());
    CommitMessageEditor editor = editor(true);
    // Words from the supplied paths count as known, so Parsr, from src/Parsr.java, stays unmarked
    // while teh and bugg are underlined.
    editor.setWordSets(() -> Set.of(PathResolver.of("src/Parsr.java")));
    StyledText text = editor.getTextWidget();
    editor.setText("Fix teh bugg in Parsr");
    StyleRange[] ranges = text.getStyleRanges();
    assertEquals(2, ranges.length);
    assertEquals("teh", text.getTextRange(ranges[0].start, ranges[0].length));
    assertEquals("bugg", text.getTextRange(ranges[1].start, ranges[1].length));
    assertTrue(ranges[0].underline);

    // Offset 5 lies inside "teh". A keyboard-style MenuDetect opens the context menu with the
    // dictionary's suggestions, the and tea.
    text.setCaretOffset(5);
    Event event = new Event();
    event.detail = SWT.MENU_KEYBOARD;
    text.notifyListeners(SWT.MenuDetect, event);
    assertEquals(List.of("the", "tea"), Arrays.stream(text.getMenu().getItems()).map(i -> i.getText()).toList());
    // Choosing the first suggestion replaces teh, and only bugg stays marked.
    text.getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
    assertEquals("Fix the bugg in Parsr", editor.getMessage());
    assertEquals(1, text.getStyleRanges().length);
  }

  /**
   * Returns the items of the list in the shell's first child shell and presses ESC, or returns an
   * empty array when no child shell is open.
   */
  private static String[] popup(StyledText text) {
    Shell[] shells = text.getShell().getShells();
    if (shells.length == 0) {
      return new String[0];
    }
    String[] items = ((org.eclipse.swt.widgets.List)shells[0].getChildren()[0]).getItems();
    key(text, SWT.ESC, 0);
    return items;
  }

  @Test
  void suggestsWordsOfPaths() {
    CommitMessageEditor editor = editor(true);
    StyledText text = editor.getTextWidget();
    // Two path sets supply the completion words. src/Main.java is in both, yet its words are
    // offered once.
    editor.setWordsSupplier(() -> new WordSets(Set.of(PathResolver.of("src/Main.java"), PathResolver.of("doc/manual.txt")),
                                               Set.of(PathResolver.of("lib/Map.java"), PathResolver.of("src/Main.java"))));
    editor.setText("see ma");
    text.setCaretOffset(6);
    key(text, ' ', SWT.CTRL);
    // Ctrl+Space completes the word before the caret ignoring case: "ma" offers Main and manual
    // from the first set, then Map from the second.
    assertArrayEquals(new String[]{"Main", "manual", "Map"}, popup(text));
    editor.setText("see zz");
    text.setCaretOffset(6);
    key(text, ' ', SWT.CTRL);
    // "zz" matches nothing, so every word is listed. Each path gives its directory, whole path,
    // name and extension; the first set's words come sorted ignoring case, then the second set's
    // new ones, and java appears once.
    assertEquals(List.of("doc", "doc/manual.txt", "java", "Main", "manual", "src", "src/Main.java", "txt", "lib", "lib/Map.java", "Map"),
                 Arrays.asList(popup(text)));
    editor.setText("see src/M");
    text.setCaretOffset(9);
    key(text, ' ', SWT.CTRL);
    // Enter accepts the completion, replacing the typed "src/M" with the whole path.
    key(text, SWT.CR, 0);
    assertEquals("see src/Main.java", editor.getMessage());

    // Only the last supplier given to setWordSets counts, so Makefile is not offered, and
    // completing again still leaves a single list shell.
    editor.setWordSets(() -> Set.of(PathResolver.of("Makefile")));
    editor.setWordSets(() -> Set.of(PathResolver.of("Maven")));
    editor.setText("see ma");
    text.setCaretOffset(6);
    key(text, ' ', SWT.CTRL);
    assertEquals(1, shell.getShells().length, "one list");
    assertArrayEquals(new String[]{"Maven"}, popup(text));
  }

  @Test
  void undoRedoAndFailingAction() {
    CommitMessageEditor editor = editor(true);
    StyledText text = editor.getTextWidget();
    // After typing a and b, MOD1+z undoes only the last keystroke, and MOD1+y redoes it.
    key(text, 'a', 0);
    key(text, 'b', 0);
    key(text, 'z', SWT.MOD1);
    assertEquals("a", editor.getMessage());
    key(text, 'y', SWT.MOD1);
    assertEquals("ab", editor.getMessage());
    text.addListener(SWT.Modify, e -> { throw new IllegalStateException(); });
    // An exception thrown during a widget action comes back as CommandException, and its message
    // contains the action's numeric code.
    CommandException e = assertThrows(CommandException.class, () -> text.invokeAction(ST.DELETE_PREVIOUS));
    assertTrue(e.getMessage().contains(String.valueOf(ST.DELETE_PREVIOUS)));
  }
}
