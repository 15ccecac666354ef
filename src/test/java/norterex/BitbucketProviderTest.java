/*
 * Runs BitbucketProvider through its pull request and comment features against a local git layout
 * and a BitbucketStandIn process serving repos.json. The tests check both what the provider shows
 * and what the server holds afterwards. start() builds a bare origin and a fork under bb, pushes
 * the branches, writes the pull requests and comments, and starts the process. The ordered tests
 * then share the provider, the working copy and the server data, so each expects the changes made
 * by those before it. view() collects what the provider shows, action() and answer() drive menu
 * actions and their SWT dialogs, and onStandIn() reads back the server's current data.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.json.simple.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// The jobs of the hosting provider, in order, on a repository whose origin is team/repo on
// Bitbucket (git reaches a bare repository instead), the stand-in serving its pull requests:
// #1 of its branch feature, #2 (incoming) of branch fix of the fork other/repo.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BitbucketProviderTest {
  @TempDir
  static Path dir;
  /**
   * Launched once in start() and destroyed in stop(); its data changes as the tests post, edit,
   * reject and delete.
   */
  static Process standIn;
  static Path work;
  static RepositoryKey key;
  static RepositoryRef ref;
  /**
   * The tip of feature as pushed to team/repo, and the tip of fix, which exists only in the fork
   * other/repo.
   */
  static String h1, h2;
  /**
   * Collects the notifications, the newest of which warning() reads.
   */
  static final ProgressListener progress = new ProgressListener();
  /**
   * Backed by Settings.DEFAULT, the same settings in which the first test switches hosting off.
   */
  static final Preferences prefs = new Preferences(Settings.DEFAULT);
  static BitbucketProvider provider;
  static Display display;

  @BeforeAll
  static void start() throws Exception {
    display = Display.getDefault();
    // bb mirrors the layout of bitbucket.org: bb/team/repo.git is the origin and bb/other/repo.git
    // becomes the fork.
    Path bb = dir.resolve("bb"), team = bb.resolve("team/repo.git");
    work = dir.resolve("work");
    Git.run(dir, "init", "-q", "--bare", team.toString());
    Git.run(dir, "init", "-q", work.toString());
    Files.writeString(work.resolve("f.txt"), "a\nb\n");
    Git.run(work, "add", ".");
    Git.run(work, "commit", "-qm", "init");
    Git.run(work, "config", "url." + bb + "/.insteadOf", "https://bitbucket.org/");
    Git.run(work, "remote", "add", "origin", "https://bitbucket.org/team/repo.git");
    Git.run(work, "checkout", "-qb", "feature");
    // On feature the second line of f.txt becomes B; the inline comments and the window test point
    // at that line.
    Files.writeString(work.resolve("f.txt"), "a\nB\n");
    Git.run(work, "commit", "-qam", "feature");
    Git.run(work, "push", "-qu", "origin", "main", "feature");
    // The fork is cloned after the push, so it holds main and feature. fix is then pushed to the
    // fork only and deleted locally, so pull request #2 can only be had by fetching it.
    Git.run(dir, "clone", "-q", "--bare", team.toString(), bb.resolve("other/repo.git").toString());
    Git.run(work, "checkout", "-qb", "fix", "main");
    Git.run(work, "commit", "-qm", "fix", "--allow-empty");
    Git.run(work, "push", "-q", "https://bitbucket.org/other/repo.git", "fix");
    Git.run(work, "checkout", "-q", "main");
    Git.run(work, "branch", "-qD", "fix");
    h1 = Git.run(work, "rev-parse", "feature");
    h2 = Git.run(bb.resolve("other/repo.git"), "rev-parse", "fix");
    Files.writeString(dir.resolve("repos.json"), ("{'team/repo': {'pullrequests': [" + pr(1, "Feature", "feature", h1, "team/repo") + ", "
      + pr(2, "Fix", "fix", h2, "other/repo") + "], 'comments': {'pullrequests/2': [" + comment(10, "Why?", "Ann", "'inline': {'path': 'f.txt', 'to': 1}")
      + ", " + comment(11, "Because", "Bob", "'inline': {'path': 'f.txt', 'to': 1}, 'parent': {'id': 10}")
      + ", " + comment(12, "Old line", "Ann", "'inline': {'path': 'f.txt', 'from': 2}") + ", " + comment(13, "Looks good", "Cid", null)
      + "], 'commit/" + h1 + "': [" + comment(14, "Nice commit", "Dan", null) + "]}}}").replace('\'', '"'));
    standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
      "stubs/bitbucket/BitbucketStandIn.java", dir.resolve("repos.json").toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // The first line the process prints is its base URL, which is set as bitbucket.apiUrl before
    // the provider is built.
    System.setProperty("bitbucket.apiUrl", new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine());
    key = new PathKey(work);
    ref = RepositoryRef.create(key, PathResolver.ROOT);
    provider = new BitbucketProvider(prefs, new ConfigurationStore(), new HostingContext(progress));
  }

  /**
   * Holds only the fields the tests read: id, title, OPEN state, and the source branch, commit and
   * repository full name; the single quotes are converted by start().
   */
  static String pr(int id, String title, String branch, String hash, String repo) {
    return "{'id': " + id + ", 'title': '" + title + "', 'state': 'OPEN', 'source': {'branch': {'name': '" + branch + "'}, 'commit': {'hash': '"
      + hash + "'}, 'repository': {'full_name': '" + repo + "'}}}";
  }

  /**
   * The creation day is the single digit id % 10 + 1, so only ids whose last digit is 0 to 8 give
   * a well-formed time; id 13 gives day 4. more, when not null, is appended as further fields such
   * as inline and parent.
   */
  static String comment(int id, String text, String user, String more) {
    return "{'id': " + id + ", 'content': {'raw': '" + text + "'}, 'user': {'display_name': '" + user + "'}, 'created_on': '2024-01-0"
      + (id % 10 + 1) + "T10:00:00Z'" + (more != null ? ", " + more : "") + "}";
  }

  @AfterAll
  static void stop() {
    standIn.destroy();
    System.clearProperty("bitbucket.apiUrl");
  }

  // Refreshes and shows the pull requests: the category's entries, the local items and the snapshot.
  static Map<String, Object> view() {
    // The refs found by the refresh decide which pull request items are built. Those items form
    // the snapshot passed to onLocalChanged and are also what decorateItems sorts into categories.
    RefreshContext refresh = new RefreshContext(key);
    provider.refreshPullRequests(refresh, new TaskMonitor(), true, true);
    List items = provider.getPullRequestItems(key, new HashSet<>(refresh.getRefs()), new BranchState(null, null), Set.of());
    BranchesSnapshot snapshot = new BranchesSnapshot(refresh, items);
    provider.onLocalChanged(snapshot);
    BranchCategoryCollector collector = new BranchCategoryCollector();
    provider.decorateItems(key, items, collector);
    Map<String, Object> view = new HashMap<>(Map.of("items", items, "snapshot", snapshot));
    // Each category's entries are stored under its name; if there are several categories,
    // "category" keeps the last one visited.
    collector.getCategories().forEach((category, entries) -> {
      view.put(category.getName(), entries);
      view.put("category", category);
    });
    return view;
  }

  static MenuAction action(List actions, String name) {
    // Null entries are skipped; a missing name fails with a message listing the names that were
    // present.
    for (Object action : actions) {
      if (action != null && ((MenuAction) action).getName().equals(name)) return (MenuAction) action;
    }
    throw new AssertionError(name + " not in " + actions);
  }

  // Answers the open dialog of the title: sets its text (unless null) and presses the button.
  static String answer(String title, String text, String button) {
    // Only the first shell with this title and its first Text field are used, and the button press
    // must close the dialog.
    org.eclipse.swt.widgets.Shell shell = Arrays.stream(display.getShells()).filter(s -> s.getText().equals(title)).findFirst().orElseThrow();
    Text field = (Text) Arrays.stream(shell.getChildren()).filter(c -> c instanceof Text).findFirst().orElseThrow();
    String shown = field.getText();
    if (text != null) field.setText(text);
    Arrays.stream(shell.getChildren()).filter(c -> c instanceof Button && ((Button) c).getText().equals(button)).findFirst().orElseThrow()
      .notifyListeners(SWT.Selection, new Event());
    assertTrue(shell.isDisposed());
    return shown;
  }

  static List<String> onStandIn(String path) {
    List<String> result = new ArrayList<>();
    // Reads the server's data rather than the provider's. Comments come out as raw text plus
    // parent (JSON or null), and other entries as id plus title.
    for (Object o : BitbucketRepo.getPages("repositories/team/repo/" + path, 1)) {
      JSONObject json = (JSONObject) o;
      result.add(json.containsKey("content") ? JsonHttpClient.getValue(json, "content/raw", String.class) + " " + json.get("parent") : json.get("id") + " " + json.get("title"));
    }
    return result;
  }

  static EntryType id(String hex) {
    return new EntryType(org.eclipse.jgit.lib.ObjectId.fromString(hex));
  }

  @Test
  @Order(1)
  void refreshShowsPullRequestsOnBranchesAndIncomingOnesInTheCategory() {
    // A refresh must notify a registered listener, and must stop notifying it once it is removed.
    List<AbstractHostingProvider> heard = new ArrayList<>();
    ProviderListener listener = heard::add;
    provider.addListener(listener);
    Map<String, Object> view = view();
    assertFalse(heard.isEmpty());
    assertTrue(provider.hasPullRequests(key));
    BranchesSnapshot snapshot = (BranchesSnapshot) view.get("snapshot");
    Map<String, String> prs = new TreeMap<>();
    // feature carries #1, whose source is feature on team/repo; #2 comes from the fork and has no
    // local branch, so it appears only in the category.
    for (Object e : snapshot.getBranchEntries()) prs.put(((BranchBrowserEntry) e).getRefName().getShortName(), ((BranchBrowserEntry) e).getPullRequests().toString());
    assertEquals("{feature=[Pull Request #1 Feature], main=[], origin/feature=[], origin/main=[]}", prs.toString());
    assertEquals("[Pull Request #2 Fix]", view.get("Pull Requests").toString());
    // Only the category the collector produced has a ref target; a new one with the same name gets
    // null.
    assertNotNull(provider.getCategoryRefTarget(key, (BranchCategory) view.get("category")));
    assertNull(provider.getCategoryRefTarget(key, new BranchCategory("Pull Requests", 0, null)));
    // feature counts as a pull request branch with its upstream origin/feature, but not with main.
    assertTrue(provider.isPullRequestBranch(key, RefName.ofBranch("feature"), RefName.parse("refs/remotes/origin/feature")));
    assertFalse(provider.isPullRequestBranch(key, RefName.ofBranch("feature"), RefName.ofBranch("main")));
    heard.clear();
    provider.removeListener(listener);
    view();
    assertTrue(heard.isEmpty());
    // With hosting switched off, the category, the pull requests and commenting all disappear; the
    // finally block switches hosting back on because later tests share Settings.DEFAULT.
    Settings.DEFAULT.setBoolean(Preferences.HOSTING, false);
    try {
      assertNull(view().get("Pull Requests"));
      assertFalse(provider.hasPullRequests(key));
      assertFalse(provider.isCommentingEnabled(key, DiffSide.RIGHT));
    }
    finally {
      Settings.DEFAULT.setBoolean(Preferences.HOSTING, true);
    }
  }

  @Test
  @Order(2)
  void anIncomingPullRequestIsFetchedIntoALocalBranch() throws Exception {
    // At this point the category's only node is #2.
    PullRequestNode node = (PullRequestNode) ((List) view().get("Pull Requests")).get(0);
    MenuBuilder menu = new MenuBuilder();
    provider.addPullRequestMenuItems(ref, List.of(node), menu, new MenuContext());
    // The link uses the public Bitbucket address, not the local directory the remote URL is
    // rewritten to.
    assertEquals("https://bitbucket.org/team/repo/pull-requests/2", ((OpenInBrowserAction) action(menu, "Open in Browser")).getUrl());
    action(menu, "Fetch Pull Request").run();
    // rev-parse prints one hash per line, for refs/pulls/2 and then pr/2; the second one, the
    // local branch, must be the fork's tip h2.
    assertEquals(h2, Git.run(work, "rev-parse", "refs/pulls/2", "pr/2").replace("\n", " ").split(" ")[1]);
    // The new branch tracks fix on a remote named other.
    assertEquals("other/fix", Git.run(work, "rev-parse", "--abbrev-ref", "pr/2@{upstream}"));
    Map<String, Object> view = view();
    assertEquals("[pr/2 (Pull Request #2 Fix)]", view.get("Pull Requests").toString());
    // Once a local branch exists, the node is shown as pr/2, and the first item is a LocalComment
    // linked to #2.
    LocalComment local = (LocalComment) ((List) view.get("items")).get(0);
    assertEquals("Pull Request #2 Fix", local.getPullRequestNode().toString());
    assertEquals(2, provider.getLinkedPullRequest(key, local).getNumber());
    assertTrue(provider.containsRef(key, id(h2)));
    RefWriter writer = new RefWriter();
    provider.writeRefs(new RefreshContext(key), writer);
    assertEquals("[{pull-requests://pulls/2=" + id(h2) + "}]", writer.getRefs().values().toString());
  }

  @Test
  @Order(3)
  void commentsAreLoadedAndShown() {
    List<HostingConfiguration> loaded = new ArrayList<>();
    // Running the comment action hands the loaded configuration to the consumer exactly once.
    provider.createCommentAction(ref, true, null, loaded::add, new HostingViewState(), prefs, progress).run(null, progress);
    assertEquals(1, loaded.size());
    // Without forcing, the refresh answers false; with forcing it answers true, after which all
    // five comments from repos.json are present.
    assertFalse(provider.refreshCommentsAction(new CommitComparison(key, new DiffDescriptor(id(h1), PathResolver.ROOT)), false));
    assertTrue(provider.refreshCommentsAction(new CommitComparison(key, new DiffDescriptor(id(h1), PathResolver.ROOT)), true));
    assertEquals(5, provider.getComments(key).size());
    // For h2, the head of #2, the general comment 13 comes first as a text row, followed by one
    // group with 10, its reply 11 and the old-line comment 12. h1 has only its commit comment 14.
    List revision = provider.getCommentsForRevision(key, id(h2));
    assertEquals("#2 Fix: Cid: Looks good", text(revision.get(0)));
    assertEquals(List.of("Why?", "Because", "Old line"), texts(((CommentGroup) revision.get(1)).getComments()));
    assertEquals(List.of("Nice commit"), texts(provider.getCommentsForRevision(key, id(h1))));
    DiffContext diff = new DiffContext(key, new DiffDescriptor(id(h2), PathResolver.ROOT), new FilePath("f.txt"));
    // A comment with from goes to the old side and one with to goes to the new side; the reply
    // keeps its parent's row as parent.
    assertEquals(List.of("Old line"), texts(provider.getCommentsForDiff(diff, DiffSide.LEFT)));
    List right = provider.getCommentsForDiff(diff, DiffSide.RIGHT);
    assertEquals(List.of("Why?", "Because"), texts(right));
    assertSame(right.get(0), ((CommentBase) right.get(1)).getParent());
    List<String> found = new ArrayList<>();
    // The upper-case query still finds Looks good, so matching is expected to ignore case; only
    // that comment's text is added.
    provider.collectCommentActions(key, id(h2), new GraphEvent() {
      public String getQuery() {
        return "GOOD";
      }

      public void addText(String text) {
        found.add(text);
      }
    });
    assertEquals(List.of("#2 Fix: Cid: Looks good"), found);
    Image image = new Image(display, 300, 20);
    GC gc = new GC(image);
    // Painting the reply succeeds with real colours; a colour provider that returns null must make
    // it throw IllegalStateException.
    assertTrue(provider.paintComment(key, 0, 0, 300, (CommentRow) right.get(1), gc, new ColorProvider(display)));
    assertThrows(IllegalStateException.class, () -> provider.paintComment(key, 0, 0, 300, (CommentRow) right.get(1), gc, new ColorProvider(display) {
      public Color getColor(String key) {
        return null;
      }
    }));
    gc.dispose();
    image.dispose();
  }

  static String text(Object row) {
    // Each added text overwrites the static found, so the last one added is returned.
    GraphEvent collector = new GraphEvent() {
      public void addText(String text) {
        found = text;
      }
    };
    ((CommentItem) row).addTo(collector);
    return found;
  }

  static String found;

  static List<String> texts(List rows) {
    List<String> texts = new ArrayList<>();
    // Returns the bare entry texts, without the pull request and author prefix that addTo
    // produces.
    for (Object row : rows) texts.add(((CommentItem) row).getEntry().getText());
    return texts;
  }

  static CommentRow row(String text) {
    // Searches all of the repository's comments by exact text; fails with that text if none
    // matches.
    for (Object row : provider.getComments(key)) if (((CommentRow) row).getEntry().getText().equals(text)) return (CommentRow) row;
    throw new AssertionError(text);
  }

  @Test
  @Order(4)
  void commentsAreAddedEditedRepliedToAndDeleted() {
    // A comment on h1 is posted as a commit comment next to 14. The one on h2 also goes to the
    // commit, not to #2, even though h2 is the head of #2.
    action(provider.createCommentActions(key, new SelectionContext(null, id(h1))), "Add Bitbucket Comment").run();
    answer("Add Bitbucket Comment", "Outgoing", "OK");
    assertEquals(List.of("Nice commit null", "Outgoing null"), onStandIn("commit/" + h1 + "/comments"));
    List actions = provider.createCommentActions(key, new SelectionContext(null, id(h2)));
    action(actions, "Add Bitbucket Comment").run();
    answer("Add Bitbucket Comment", "On the commit", "OK");
    assertEquals(List.of("On the commit null"), onStandIn("commit/" + h2 + "/comments"));
    ActionList menu = new ActionList();
    assertTrue(provider.addCommentMenuActions(ref, row("Looks good"), menu));
    // Cancel leaves the server untouched but returns the text that was shown. Running the same
    // menu action again shows the text typed before the cancel, and OK then stores it as the new
    // content of 13.
    action(menu, "Edit Comment").run();
    assertEquals("Looks good", answer("Edit Bitbucket Comment", "Looks fine", "Cancel"));
    // editCommentRow opens the same edit dialog for a commit comment.
    assertTrue(provider.editCommentRow(ref, row("Nice commit")));
    assertEquals("Nice commit", answer("Edit Bitbucket Comment", null, "Cancel"));
    action(menu, "Edit Comment").run();
    assertEquals("Looks fine", answer("Edit Bitbucket Comment", null, "OK"));
    menu.clear();
    provider.addCommentMenuActions(ref, row("Why?"), menu);
    // The reply is stored with parent 10 and is listed after the existing thread on f.txt when
    // both sides are shown together.
    action(menu, "Reply Comment").run();
    answer("Reply to Comment", "Agreed", "OK");
    assertEquals(List.of("Why?", "Because", "Agreed", "Old line"), texts(provider.getCommentsForDiff(
      new DiffContext(key, new DiffDescriptor(id(h2), PathResolver.ROOT), new FilePath("f.txt")), DiffSide.BOTH)));
    menu.clear();
    DiffContext diff = new DiffContext(key, new DiffDescriptor(id(h2), PathResolver.ROOT), new FilePath("f.txt"));
    assertTrue(provider.addPreviewCreateAction(ref, diff, 1, 2, menu, true));
    action(menu, "Add Bitbucket Comment").run();
    answer("Add Bitbucket Comment", "Inline", "OK");
    assertEquals(List.of("Inline"), texts(provider.getCommentsForDiff(diff, DiffSide.RIGHT)).subList(3, 4));
    CommentNode inline = (CommentNode) provider.getCommentsForDiff(diff, DiffSide.RIGHT).get(3);
    DatedEntry e = inline.getEntry();
    // A node rebuilt with the same author, date, target and entry id, but with different values in
    // its other fields, may not be deleted; the node that is shown may.
    assertFalse(provider.canDeleteComment(key, new CommentNode(new DatedEntry(0, "", e.getAuthor(), e.getDate(), e.getTarget(), e.getEntryId(), false) {}, "", null)));
    assertTrue(provider.canDeleteComment(key, inline));
    assertTrue(Arrays.stream(display.getShells()).noneMatch(shell -> shell.getText().equals("Edit Bitbucket Comment")));
    assertTrue(provider.deleteComment(key, inline));
    menu.clear();
    provider.addCommentMenuActions(ref, row("Old line"), menu);
    action(menu, "Delete Comment").run();
    answer("Delete Comment", null, "OK");
    // Inline and Old line are gone, Agreed keeps parent 10 and 13 now reads Looks fine; the commit
    // comments never appear here.
    assertEquals("[Why? null, Because {\"id\":10}, Looks fine null, Agreed {\"id\":10}]", onStandIn("pullrequests/2/comments").toString());
  }

  @Test
  @Order(5)
  void webLinksLeadToThePreferredRemotesRepository() {
    // Links use origin's public address, both for a commit and for a commit comment; the comment's
    // link leads to the repository page.
    assertEquals("https://bitbucket.org/team/repo/commits/" + h1, provider.getCommitUrl(key, id(h1)));
    assertEquals("https://bitbucket.org/team/repo", provider.buildWebUrl(key, row("Nice commit")));
  }

  @Test
  @Order(7)
  void aChangedLocalCopyIsWarnedOfThenDroppedAndAPullRequestRejected() throws Exception {
    // Moving the local branch off the pull request's commit makes commenting give the conflicting
    // warning; moving refs/pulls/2 as well changes it to the locally outdated one.
    Git.run(work, "update-ref", "refs/heads/pr/2", h1);
    assertEquals("sgPullRequestConflicting", warning());
    Git.run(work, "update-ref", "refs/pulls/2", h1);
    assertEquals("sgPullRequestLocallyOutdated", warning());
    LocalComment local = (LocalComment) ((List) view().get("items")).get(0);
    MenuBuilder menu = new MenuBuilder();
    provider.addPullRequestMenuItems(ref, List.of(local), menu, new MenuContext());
    // The warnings must appear instead of a comment dialog.
    assertTrue(Arrays.stream(display.getShells()).noneMatch(shell -> shell.getText().equals("Add Bitbucket Comment")));
    // Dropping removes both refs/pulls/2 and the branch pr/2, as the empty for-each-ref output
    // confirms.
    action(menu, "Drop Local Branch").run();
    answer("Drop Local Branch", null, "OK");
    assertEquals("", Git.run(work, "for-each-ref", "refs/pulls", "refs/heads/pr"));
    // Rejecting #1 declines it on the server; #2, no longer local, goes back to its plain entry in
    // the category.
    List actions = provider.createPullRequestActions(ref, new SelectionContext(new PullRequestSource(provider, RefName.parse("refs/pulls/1")), null));
    action(actions, "Reject Pull Request").run();
    answer("Reject Pull Request", null, "OK");
    assertEquals(List.of("1 Feature"), onStandIn("pullrequests?state=DECLINED"));
    assertEquals("[Pull Request #2 Fix]", view().get("Pull Requests").toString());
  }

  // The warning that editing the local copy of #2 gives instead of the dialog.
  static String warning() {
    MenuBuilder menu = new MenuBuilder();
    provider.addPullRequestMenuItems(ref, List.of(((List) view().get("items")).get(0)), menu, new MenuContext());
    action(menu, "Comment Pull Request").run();
    // Only the newest notification counts, which is the one this action has just added.
    return ((Notification) progress.getNotifications().get(progress.getNotifications().size() - 1)).getId();
  }

  @Test
  @Order(9)
  void theRepositoryWindowShowsPullRequestsAndFetchesOne() throws Exception {
    RepositoryWindowTest.open(shell -> {
      Tree tree = (Tree) RepositoryWindowTest.page(shell, 2)[0];
      // By now the test with order 8 has created #3 from feature, so feature shows it and #2 sits
      // under Pull Requests. Fetching #2 again recreates pr/2, which the test with order 7
      // dropped.
      Ui.until(() -> tree.getItemCount() == 3);
      assertEquals("feature Pull Request #3 feature; Pull Requests Pull Request #2 Fix", tree.getItem(0).getItem(0).getText(0) + " "
        + tree.getItem(0).getItem(0).getText(5) + "; " + tree.getItem(2).getText() + " " + tree.getItem(2).getItem(0).getText());
      tree.setSelection(tree.getItem(2).getItem(0));
      RepositoryWindowTest.choose(tree.getMenu(), "Fetch Pull Request");
    }, work);
    assertEquals(h2, Git.run(work, "rev-parse", "pr/2"));
  }

  @Test
  @Order(6)
  void theRepositoryWindowShowsCommentsAndTakesTheirActions() {
    List<String> opened = new ArrayList<>();
    // Opened links are collected instead of launched, and the inline list's text is added to the
    // same list, so one assertion checks both after the window closes.
    Browser.launcher = opened::add;
    RepositoryWindowTest.open(shell -> {
      Control[] log = RepositoryWindowTest.page(shell, 1);
      Table commits = (Table) log[0];
      // Selecting the feature commit shows its comments; the menu is shown repeatedly until the
      // comments have loaded into it.
      Ui.until(() -> commits.getItemCount() == 3);
      commits.setSelection(Arrays.stream(commits.getItems()).filter(item -> item.getText(2).startsWith("feature")).findFirst().orElseThrow());
      commits.notifyListeners(SWT.Selection, new Event());
      Menu menu = log[1].getMenu();
      Ui.until(() -> {
        log[1].notifyListeners(SWT.MouseDown, RepositoryWindowTest.click());
        menu.notifyListeners(SWT.Show, new Event());
        return menu.getItemCount() > 3;
      });
      RepositoryWindowTest.choose(menu, "Edit Comment");
      assertEquals("Nice commit", answer("Edit Bitbucket Comment", "Fine commit", "OK"));
      RepositoryWindowTest.choose(menu, "Open in Browser");
      ((org.eclipse.swt.widgets.List) log[2]).select(0);
      log[2].notifyListeners(SWT.Selection, new Event());
      StyledText right = (StyledText) RepositoryWindowTest.page(shell, 0)[3];
      Ui.until(() -> right.getText().equals("a\nB\n"));
      Event detect = new Event();
      detect.y = right.toDisplay(0, right.getLinePixel(1) + 2).y;
      right.notifyListeners(SWT.MenuDetect, detect);
      RepositoryWindowTest.choose(right.getMenu(), "Add Bitbucket Comment");
      answer("Add Bitbucket Comment", "Why B?", "OK");
      org.eclipse.swt.widgets.List inline = (org.eclipse.swt.widgets.List) RepositoryWindowTest.page(shell, 0)[4];
      Ui.until(() -> inline.getItemCount() == 1);
      opened.add(String.join("; ", inline.getItems()));
    }, work);
    // The edit reached the server, and the comment added by the test with order 4 is still there.
    assertEquals(List.of("Fine commit null", "Outgoing null"), onStandIn("commit/" + h1 + "/comments"));
    assertEquals(List.of("https://bitbucket.org/team/repo/commits/" + h1, "RIGHT 2: : Why B?"), opened);
  }

  @Test
  void bitbucketRepositoriesAreKnownByTheirUrls() throws Exception {
    // HTTPS, scp-style SSH and ssh URLs with a trailing slash all yield team/repo, and another
    // host gives null. This test uses no shared state, so its place in the order does not matter.
    for (String url : List.of("https://bitbucket.org/team/repo.git", "git@bitbucket.org:team/repo.git", "ssh://git@bitbucket.org/team/repo/")) {
      assertEquals("team/repo", BitbucketRepo.fullNameOf(HttpUrl.parse(url)));
    }
    assertNull(BitbucketRepo.fullNameOf(HttpUrl.parse("https://example.org/team/repo.git")));
  }

  @Test
  @Order(8)
  void aPullRequestIsCreatedFromABranchWithAnUpstream() {
    // #1 was declined by the test with order 7, so the listing holds #2 and the new #3, which is
    // titled after its source branch.
    assertTrue(provider.createPullRequest(ref, RefName.ofBranch("feature"), RefName.parse("refs/remotes/origin/feature")));
    assertEquals(List.of("2 Fix", "3 feature"), onStandIn("pullrequests"));
  }
}
