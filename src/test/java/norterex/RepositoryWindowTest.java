/*
 * Tests that drive the NorteRex repository window through SWT on the test thread. `open` starts
 * the app with one or more paths and waits, through `Ui.when`, for a window whose texts contain
 * the first path. It then runs the test's actions on that window and disposes the window's parent,
 * then fails if the actions threw. The actions record what they observe in `seen`, and the tests
 * compare that list once `open` returns. `round` is bumped after each test so that window pollers
 * left from it stop.
 */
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.Test;

import com.miratra.norterex.NorteRexApp;

class RepositoryWindowTest {
  @TempDir
  Path dir;
  /**
   * Observations made inside the window, in order. The tests compare them with whole expected
   * lists after the window closes.
   */
  final List<String> seen = new ArrayList<>();

  @AfterEach
  void next() {
    // `Ui.when` pollers compare `round` with the value they were scheduled under. Bumping it stops
    // any poller a test left behind.
    round++;
  }

  /**
   * Like a `Consumer<Shell>`, but it lets the actions throw checked exceptions such as those from
   * `Git.run` or `Ui.until`.
   */
  interface Act {
    void on(Shell shell) throws Exception;
  }

  /** NorteRex started with the arguments acts on the window of the first, then closes. */
  static void open(Act act, Path... args) {
    // A one-element array, so the lambda can store the throwable; captured locals must be
    // effectively final.
    Throwable[] failed = {null};
    new CrashSettings(Settings.getInstance()).setEnabled(true);
    // The window is found by the first path's text, so `args` needs at least one element. With
    // none, this line throws `ArrayIndexOutOfBoundsException`.
    when(args[0].toString(), shell -> {
      try {
        act.on(shell);
      } catch (Throwable e) {
        failed[0] = e;
      }
      // This runs whether or not the actions threw, so a failing test still closes the window.
      shell.getParent().dispose();
    });
    new NorteRexApp(List.of(args).stream().map(Path::toString).toArray(String[]::new)).start();
    // A throwable caught in the actions, assertion failures included, surfaces here.
    assertNull(failed[0]);
  }

  /**
   * Each item gives its first four columns, joined by "|" and ended with ";". For example, an
   * unstaged change to file `a` reads "a| |M|;".
   */
  static String rows(Table table) {
    StringBuilder b = new StringBuilder();
    for (TableItem item : table.getItems()) {
      for (int i = 0; i < 4; i++) b.append(item.getText(i) + (i < 3 ? "|" : ";"));
    }
    return b.toString();
  }

  /**
   * `Table.select` sends no `Selection` event by itself, so the listeners are notified by hand, as
   * a user click would do.
   */
  static void select(Table table, int row) {
    table.select(row);
    table.notifyListeners(SWT.Selection, new Event());
  }

  @Test
  void showsTheChangesComparesAndRefreshes() throws Exception {
    // Sets up two files: `a` committed, then changed in the work tree only, and `b` changed and
    // staged. `plain` is a directory that is not a repository; it is opened as a second window to
    // provoke the read error.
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
      // Waits until the compare view holding "four" has style ranges, that is, until the changed
      // token is highlighted.
      until(() -> control(shell, StyledText.class, "four") != null && control(shell, StyledText.class, "four").getStyleRanges().length > 0);
      StyledText right = control(shell, StyledText.class, "four");
      // The first style range on the right side covers the changed token. The expected list shows
      // it is "four" from "two four".
      StyleRange range = right.getStyleRanges()[0];
      seen.add(rows(table) + right.getTextRange(range.start, range.length) + "\n" + texts(shell));
      select(table, 1);
      until(() -> right.getText().contains("staged"));
      seen.add(texts(shell));
      // Restores `a` to its committed text, so after Refresh only the staged `b` is left in the
      // table.
      Files.writeString(r.resolve("a"), "one\ntwo three\n");
      press(shell, "Refresh");
      until(() -> table.getItemCount() == 1);
      seen.add(rows(table));
      // The first child of the shell acts as a toggle. A full mouse press and release on it hides
      // the second child, which the expected "pane shown: false" records.
      Control side = shell.getChildren()[0];
      side.notifyListeners(SWT.MouseDown, click());
      side.notifyListeners(SWT.MouseUp, click());
      seen.add("pane shown: " + shell.getChildren()[1].isVisible() + ", " + side.getToolTipText());
      // The second path, `plain`, opens its own window showing the read error.
      until(() -> find("Could not read the repository") != null);
      seen.add(texts(find("Could not read the repository")));
    }, r, plain);
    // The texts the window shows, in `Ui.texts` order: the title, buttons, summary and tab titles.
    String window = r + "\nRefresh\n1 changed, 1 staged\n\nCompare\nLog\nBranches\nSelect Automatically\n";
    assertEquals(List.of("a| |M|;b|M| |;four\n" + window + "one\ntwo three\n\none\ntwo four\n\n", window + "b\n\nstaged\n\n", "b|M| |;",
      "pane shown: false, Show or hide the changes"), seen.subList(0, 4));
    assertTrue(seen.get(4).contains("Could not read the repository '" + plain + "'."), seen.get(4));
  }

  @Test
  void comparesADeletedFileAndAfterARefreshWhatIsThereNow() throws Exception {
    // Sets up `a` modified and `d` deleted in the work tree after the commit.
    Path r = dir.resolve("r");
    Git.run(dir, "init", "-q", "r");
    Files.writeString(r.resolve("a"), "one\n");
    Files.writeString(r.resolve("d"), "gone\n");
    Git.run(r, "add", "-A");
    Git.run(r, "commit", "-qm", "c");
    Files.writeString(r.resolve("a"), "two\n");
    Files.delete(r.resolve("d"));
    open(shell -> {
      Table table = control(shell, Table.class, "");
      // Elements 2 and 3 of the first tab's page are the left and right compare texts.
      StyledText left = (StyledText)page(shell, 0)[2], right = (StyledText)page(shell, 0)[3];
      until(() -> table.getItemCount() == 2);
      select(table, 1);
      // For the deleted `d`, the left side holds the committed text and the right side stays
      // empty.
      until(() -> !left.getText().isEmpty());
      seen.add(left.getText() + "|" + right.getText());
      select(table, 0);
      until(() -> right.getText().equals("two\n"));
      // Stages "two" and then writes "three". The compare after Refresh must show the index on the
      // left and the work tree on the right, and keep row 0 selected.
      Git.run(r, "add", "a");
      Files.writeString(r.resolve("a"), "three\n");
      press(shell, "Refresh");
      until(() -> right.getText().equals("three\n") && left.getText().equals("two\n")); // a compare may show before it is done
      seen.add(left.getText() + "|" + right.getText() + "|" + table.getSelectionIndex());
      // Once everything is committed, the table empties and the compare is cleared.
      Git.run(r, "commit", "-qam", "rest");
      press(shell, "Refresh");
      until(() -> table.getItemCount() == 0 && left.getText().isEmpty());
      seen.add(left.getText() + "|" + right.getText());
    }, r);
    assertEquals(List.of("gone\n|", "two\n|three\n|0", "|"), seen);
  }

  /** The controls of the tab's page. */
  static Control[] page(Shell shell, int tab) {
    // `Ui.texts` includes the tab titles, so looking up the folder by "Log" finds the tab folder.
    // Each tab's control is a `Composite` whose children the tests index.
    return ((Composite)control(shell, TabFolder.class, "Log").getItem(tab).getControl()).getChildren();
  }

  /**
   * Walks depth-first: an item's columns, joined by "|" and ended with ";", are followed by its
   * children's rows. The result is a flat string that the whole tree can be compared with.
   */
  static String rows(Tree tree, TreeItem[] items) {
    StringBuilder b = new StringBuilder();
    for (TreeItem item : items) {
      for (int i = 0; i < tree.getColumnCount(); i++) b.append(item.getText(i) + (i < tree.getColumnCount() - 1 ? "|" : ";"));
      b.append(rows(tree, item.getItems()));
    }
    return b.toString();
  }

  /** Chooses the item of the menu, and of its submenus along the path. */
  static void choose(Menu menu, String... path) {
    // A `Show` event is sent first, so menus that fill their items when shown have them before the
    // search.
    menu.notifyListeners(SWT.Show, new Event());
    for (MenuItem item : menu.getItems()) {
      // Every item whose text matches is handled, not only the first.
      if (!item.getText().equals(path[0])) continue;
      if (path.length > 1) choose(item.getMenu(), List.of(path).subList(1, path.length).toArray(String[]::new));
      else {
        // Flips the item's selection before notifying, so check items change state the way a real
        // click would.
        item.setSelection(!item.getSelection());
        item.notifyListeners(SWT.Selection, new Event());
      }
    }
  }

  @Test
  void logLaysOutTheHistory() throws Exception {
    // Each step is a git command. A "commit X" step becomes an empty commit with message X; for
    // example, "commit f1" runs "commit -q --allow-empty -m f1". The history gets a tag on the
    // first commit, branch `f` merged into `main` with a merge commit, and branch `o` started from
    // `main~1`.
    Git.run(dir, "init", "-q", "r");
    Path r = dir.resolve("r");
    for (String step : new String[] {"commit a", "tag v1", "checkout -qb f", "commit f1", "checkout -q main", "commit m1", "merge -q --no-ff f -m m",
      "checkout -qb o main~1", "commit o1", "checkout -q main"}) {
      Git.run(r, (step.startsWith("commit") ? "commit -q --allow-empty -m" + step.substring(6) : step).split(" "));
    }
    open(shell -> {
      Table log = (Table)page(shell, 1)[0];
      until(() -> log.getItemCount() == 5);
      // Removes the column that holds a seven-digit hex abbreviation, so the expected rows do not
      // depend on commit ids.
      seen.add(rows(log).replaceAll("\\|[0-9a-f]{7}\\|", "|"));
      // Chooses "Initialize" from the second menu of the bar. After the window closes, the test
      // asserts that the repository config has no `gitflow.branch.master` key.
      choose(shell.getMenuBar().getItem(1).getMenu(), "Initialize");
    }, r);
    assertNull(Git.get(r.resolve(".git/config"), "gitflow.branch.master"));
    // Five rows: `main`, `f`, `o`, `m1` and `a`, each with its graph marker and label columns.
    assertEquals(List.of("*|main|m;|*|f|f1;||*|o|o1;*|||m1;*|v1|a;"), seen);
  }

  @Test
  void branchesShowTrackingAndTakeTheirActions() throws Exception {
    // The upstream has `master` and `dev`, and the clone adds a local `solo` with no upstream.
    // With `branch.autoSetupRebase` set to "remote", the cloned branch shows "rebase" in its row.
    Git.run(dir, "init", "-q", "-b", "master", "up");
    Git.run(dir.resolve("up"), "commit", "-q", "--allow-empty", "-m", "c");
    Git.run(dir.resolve("up"), "branch", "dev");
    Git.run(dir, "clone", "-q", "up", "r");
    Path r = dir.resolve("r");
    Git.run(r, "branch", "solo");
    Git.run(r, "config", "branch.autoSetupRebase", "remote");
    Git.run(r, "config", "push.default", "current");
    open(shell -> {
      Tree tree = (Tree)page(shell, 2)[0];
      until(() -> tree.getItemCount() == 2);
      seen.add(rows(tree, tree.getItems()));
      // Selects `solo`, the second local branch, so the context menu acts on it.
      tree.setSelection(tree.getItem(0).getItem(1));
      tree.getMenu().notifyListeners(SWT.Show, new Event());
      // Records the first menu item's submenu, which lists the remote branches that can be chosen
      // as upstream.
      for (MenuItem item : tree.getMenu().getItem(0).getMenu().getItems()) seen.add(item.getText());
      choose(tree.getMenu(), "Set Upstream", "origin/dev");
      tree.setSelection(tree.getItem(0).getItem(0));
      // With `master` selected, choosing "Pull with Rebase" flips that check item. The test later
      // reads "false" from `branch.master.rebase`.
      choose(tree.getMenu(), "Pull with Rebase");
      choose(shell.getMenuBar().getItem(1).getMenu(), "Initialize");
      // After "Initialize", a `develop` row appears and the fifth column shows a value on
      // `develop` and `master`. `solo` now tracks `origin/dev`.
      seen.add(rows(tree, tree.getItems()));
      // "Remove Configuration" runs last. After the window closes, `gitflow.branch.master` must be
      // gone from the config.
      choose(shell.getMenuBar().getItem(1).getMenu(), "Remove Configuration");
    }, r);
    String remotes = "Remotes|||||;origin|" + dir.resolve("up") + "||||;origin/dev|||||;origin/HEAD|||||;origin/master|||||;";
    assertEquals(List.of("Local Branches|||||;master|origin/master|origin/master|rebase||;solo||origin/solo|rebase||;" + remotes, "origin/dev", "origin/master",
      "Local Branches|||||;develop||origin/develop|rebase|develop|;master|origin/master|origin/master|rebase|master|;solo|origin/dev|origin/solo|rebase||;" + remotes), seen);
    assertEquals("origin/dev", Git.run(r, "rev-parse", "--abbrev-ref", "solo@{upstream}"));
    assertEquals("false", Git.run(r, "config", "branch.master.rebase"));
    assertNull(Git.get(r.resolve(".git/config"), "gitflow.branch.master"));
  }

  /**
   * A left-button event at (3, 3), near the control's top-left corner.
   */
  static Event click() {
    Event event = new Event();
    event.button = 1;
    event.x = event.y = 3;
    return event;
  }
}
