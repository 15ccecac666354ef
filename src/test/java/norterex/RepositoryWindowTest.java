package norterex;

import static norterex.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.Test;

import com.miratra.norterex.NorteRexApp;

class RepositoryWindowTest {
  @TempDir
  Path dir;
  final List<String> seen = new ArrayList<>();

  @AfterEach
  void next() {
    round++;
  }

  interface Act {
    void on(Shell shell) throws Exception;
  }

  /** NorteRex started with the arguments acts on the window of the first, then closes. */
  void open(Act act, Path... args) {
    new CrashSettings(Settings.getInstance()).setEnabled(true);
    when(args[0].toString(), shell -> {
      try {
        act.on(shell);
      } catch (Throwable e) {
        seen.add("failed: " + e);
      }
      shell.getParent().dispose();
    });
    new NorteRexApp(List.of(args).stream().map(Path::toString).toArray(String[]::new)).start();
  }

  static String rows(Table table) {
    StringBuilder b = new StringBuilder();
    for (TableItem item : table.getItems()) b.append(item.getText(0) + item.getText(1) + item.getText(2) + item.getText(3) + ";");
    return b.toString();
  }

  static void select(Table table, int row) {
    table.select(row);
    table.notifyListeners(SWT.Selection, new Event());
  }

  @Test
  void showsTheChangesComparesAndRefreshes() throws Exception {
    Path r = dir.resolve("r");
    Git.run(dir, "init", "-q", "r");
    Files.writeString(r.resolve("a"), "one\ntwo three\n");
    Files.writeString(r.resolve("b"), "b\n");
    Git.run(r, "add", "-A");
    Git.run(r, "commit", "-qm", "c");
    Files.writeString(r.resolve("a"), "one\ntwo four\n");
    Files.writeString(r.resolve("b"), "staged\n");
    Git.run(r, "add", "b");
    Path plain = Files.createDirectory(dir.resolve("plain"));
    open(shell -> {
      Table table = control(shell, Table.class, "");
      until(() -> table.getItemCount() == 2);
      select(table, 0);
      until(() -> texts(shell).contains("four"));
      StyledText right = control(shell, StyledText.class, "four");
      StyleRange range = right.getStyleRanges()[0];
      seen.add(rows(table) + right.getTextRange(range.start, range.length) + "\n" + texts(shell));
      select(table, 1);
      until(() -> right.getText().contains("staged"));
      seen.add(texts(shell));
      Files.writeString(r.resolve("a"), "one\ntwo three\n");
      press(shell, "Refresh");
      until(() -> table.getItemCount() == 1);
      seen.add(rows(table));
      Control side = shell.getChildren()[0];
      side.notifyListeners(SWT.MouseDown, click());
      side.notifyListeners(SWT.MouseUp, click());
      seen.add("pane shown: " + shell.getChildren()[1].isVisible());
      until(() -> find("Could not read the repository") != null);
      seen.add(texts(find("Could not read the repository")));
    }, r, plain);
    String window = r + "\nRefresh\n1 changed, 1 staged\n\nCompare\nSelect Automatically\n";
    assertEquals(List.of("a M;bM ;four\n" + window + "one\ntwo three\n\none\ntwo four\n\n", window + "b\n\nstaged\n\n", "bM ;",
      "pane shown: false"), seen.subList(0, 4));
    assertTrue(seen.get(4).contains("Could not read the repository '" + plain + "'."), seen.get(4));
    assertFalse(Files.exists(plain.resolve(".git")));
  }

  static Event click() {
    Event event = new Event();
    event.button = 1;
    event.x = event.y = 3;
    return event;
  }
}
