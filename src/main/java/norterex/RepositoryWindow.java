/*
 * Builds one repository's window on the SWT UI thread; reads of the repository and of the hosting
 * provider run on TaskRunner.BACKGROUND, and their results come back through display.asyncExec.
 * refresh is the hub: it rescans the working tree model, whose scanned callback refills the
 * changes table, reloads the log and branches, and asks the provider for pull requests and
 * comments, after which hostingChanged redraws them. Working tree compares and commit file
 * compares share the two text panes: the compares counter lets only the latest request show, and
 * diffContext tells which kind is on screen. session stays null when the root is not a repository,
 * and the log, branches and Git-Flow parts are only filled while it is set.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The window of one repository: the changes pane (the working tree model's changed files and the
 * commit message) beside a tab folder: Compare compares the selected file, Log shows the commit
 * graph with the selected commit's comments and changed files, Branches the branches, remotes and
 * pull requests. It is the RefreshListener of its model holders: each scan fills the table anew.
 */
public final class RepositoryWindow implements RefreshListener {
  /**
   * Line backgrounds of the compare panes: one for the lines of changed blocks, a stronger one for
   * the ranges changed inside a line, and one for the lines held in the view state's highlights.
   */
  private static final Color CHANGED = new Color(220, 235, 255);
  private static final Color INNER = new Color(170, 200, 255);
  private static final Color LINE_ENDING = new Color(255, 215, 215);

  private final Path root;
  private final RepoLocation location;
  /**
   * The holders call scanned on this window after each scan of the model.
   */
  private final ModelHolders holders = new ModelHolders(this);
  private final CompareTypeSettings compareSettings = new CompareTypeSettings(Settings.getInstance());
  private final ProgressListener progress = UiServices.getInstance().getProgressListener();
  private final Shell shell;
  private final Display display;
  private final Label counts;
  private final Table table;
  private final CommitMessageEditor message;
  private final Button automatic;
  private final StyledText left;
  private final StyledText right;
  /**
   * Options built on the global git config in the user's home directory; the session and every
   * config read in this window use them.
   */
  private final Context context = new Context(new ConfigOptions(Paths.get(System.getProperty("user.home"), ".gitconfig")));
  /**
   * Null until the constructor opens the repository, and stays null when the root is not one; it
   * is closed when the shell is disposed.
   */
  private RepoSession session;
  private final Table log;
  private final Tree branches;
  /**
   * Remote branches collected by the last fillBranches; the Set Upstream submenu offers exactly
   * these.
   */
  private final List<RefName> remoteBranches = new ArrayList<>();
  private TextFileDiffer differ;
  private final AbstractHostingProvider hosting;
  private final RepositoryRef ref;
  /**
   * Pull request entries of each local branch from the last fillBranches with a provider;
   * branchMenu reads them for the selected branch.
   */
  private final Map<RefName, List> branchPullRequests = new HashMap<>();
  private final TabFolder tabs;
  private final Canvas comments;
  /**
   * Comment rows painted on the comments canvas, one row each, in list order; selectedComment
   * indexes this list.
   */
  private final List<CommentRow> shownComments = new ArrayList<>();
  /**
   * -1 means no comment is selected.
   */
  private int selectedComment = -1;
  private final int rowHeight;
  private final org.eclipse.swt.widgets.List files;
  private final org.eclipse.swt.widgets.List diffComments;
  /**
   * The commit selected in the log, null until one is chosen; comments and commit file compares
   * are taken from it.
   */
  private EntryType commit;
  /**
   * Set while the panes show a commit's file, null while they show a working tree file; refresh
   * redoes the compare only in the null case, and the right pane's menu offers new comments only
   * in the set case.
   */
  private DiffContext diffContext;
  /**
   * Counts compare requests; a finished diff shows only if its request number is still the latest.
   */
  private int compares;

  /**
   * Opens the window of the repository whose working tree is root; it closes with parent. The
   * hosting provider, if any, adds the pull requests and comments.
   */
  public RepositoryWindow(@NotNull Shell parent, @NotNull Path root, @Nullable AbstractHostingProvider hosting) {
    this.root = root.toAbsolutePath().normalize();
    this.hosting = hosting;
    // The working tree key passed to the model holders and to the hosting provider.
    location = new RepoLocation(this.root, null);
    ref = RepositoryRef.create(location, PathResolver.ROOT);
    shell = new Shell(parent, SWT.SHELL_TRIM);
    display = shell.getDisplay();
    shell.setText(this.root.toString());
    shell.setLayout(new GridLayout(3, false));
    Menu bar = new Menu(shell, SWT.BAR);
    shell.setMenuBar(bar);
    MenuItem repository = new MenuItem(bar, SWT.CASCADE);
    repository.setText("Repository");
    repository.setMenu(new Menu(shell, SWT.DROP_DOWN));
    MenuItem refresh = new MenuItem(repository.getMenu(), SWT.PUSH);
    refresh.setText("Refresh\tF5");
    refresh.setAccelerator(SWT.F5);
    refresh.addListener(SWT.Selection, e -> refresh());
    MenuItem gitFlow = new MenuItem(bar, SWT.CASCADE);
    gitFlow.setText("Git-Flow");
    gitFlow.setMenu(new Menu(shell, SWT.DROP_DOWN));
    // The menu item keeps a reference to the session field, so at click time it uses whatever
    // session is open then.
    MenuItem init = item(gitFlow.getMenu(), "Initialize",
      () -> new GitFlowModelProvider(GitFlowConfig.DEFAULT, new RepoSettings(session, context)).createOperations().init(new OperationMonitor()));
    MenuItem remove = item(gitFlow.getMenu(), "Remove Configuration", () -> GitFlowConfig.removeConfig(session, context));
    // Recomputed each time the menu opens: Initialize is enabled only with an open session and no
    // Git-Flow config, and Remove only when a config exists.
    gitFlow.getMenu().addListener(SWT.Show, e -> {
      boolean configured = session != null && GitFlowConfig.read(session, context) != null;
      init.setEnabled(session != null && !configured);
      remove.setEnabled(configured);
    });

    // A one-slot array, so the side action's lambda can reach the pane that is created after the
    // button.
    Composite[] pane = new Composite[1];
    SideAction side = new SideAction(null, () -> {
      GridData data = (GridData)pane[0].getLayoutData();
      // Excluding the pane from the grid layout and hiding it lets the tab folder take its room
      // once shell.layout runs; a second click restores it.
      data.exclude = !data.exclude;
      pane[0].setVisible(!data.exclude);
      shell.layout();
    });
    new ChangesSideButton("Changes", true, side, new ColorFactory(new RGB(160, 160, 160)), shell);
    side.setToolTip("Show or hide the changes");
    pane[0] = new Composite(shell, SWT.NONE);
    pane[0].setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
    pane[0].setLayout(new GridLayout());
    Button refreshButton = new Button(pane[0], SWT.PUSH);
    refreshButton.setText("Refresh");
    refreshButton.addListener(SWT.Selection, e -> refresh());
    counts = new Label(pane[0], SWT.NONE);
    counts.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    table = new Table(pane[0], SWT.BORDER | SWT.FULL_SELECTION);
    table.setHeaderVisible(true);
    GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
    tableData.widthHint = 320;
    table.setLayoutData(tableData);
    for (String column : new String[] {"Path", "Index", "Working Tree", "State"}) {
      new TableColumn(table, SWT.NONE).setText(column);
    }
    // Selecting a changed file starts its compare right away.
    table.addListener(SWT.Selection, e -> compare());
    message = new CommitMessageEditor("", true, new Point(200, 80), new CommitSettings(new Preferences(Settings.getInstance()), true),
      progress, pane[0]);

    tabs = new TabFolder(shell, SWT.NONE);
    tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    Composite compare = tab(tabs, "Compare");
    compare.setLayout(new GridLayout(2, true));
    Combo type = new Combo(compare, SWT.READ_ONLY);
    // Combo items follow the order of CompareType.VALUES, so a selection index maps back through
    // VALUES.get and the saved type maps to its index through indexOf.
    for (CompareType value : (List<CompareType>)CompareType.VALUES) {
      type.add(value.getDescription());
    }
    type.select(CompareType.VALUES.indexOf(compareSettings.getCompareType()));
    type.addListener(SWT.Selection, e -> {
      compareSettings.setCompareType((CompareType)CompareType.VALUES.get(type.getSelectionIndex()));
      compare();
    });
    automatic = new Button(compare, SWT.CHECK);
    automatic.setText("Select Automatically");
    automatic.setSelection(compareSettings.isSelectCompareTypeAutomatically());
    automatic.addListener(SWT.Selection, e -> {
      compareSettings.setSelectCompareTypeAutomatically(automatic.getSelection());
      compare();
    });
    // The font is created once for both panes and the log, and it is disposed together with the
    // shell.
    Font font = new Font(display, "Monospace", 10, SWT.NORMAL);
    shell.addListener(SWT.Dispose, e -> font.dispose());
    left = text(compare, font);
    right = text(compare, font);
    diffComments = new org.eclipse.swt.widgets.List(compare, SWT.BORDER | SWT.V_SCROLL);
    diffComments.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
    int[] line = {1};
    // MenuDetect gives display coordinates, so they are mapped into the pane to find the line
    // under the pointer; line[0] stores it one-based (index 4 becomes 5) for the menu that opens
    // next.
    right.addListener(SWT.MenuDetect, e -> line[0] = right.getLineIndex(right.toControl(e.x, e.y).y) + 1);
    menu(right, menu -> {
      ActionList actions = new ActionList();
      // A new comment is offered only while a commit file is compared and the provider allows
      // comments on the right side; the line is passed as both the first and the last line.
      if (hosting != null && diffContext != null && hosting.isCommentingEnabled(location, DiffSide.RIGHT)) {
        hosting.addPreviewCreateAction(ref, diffContext, line[0], line[0], actions, true);
      }
      actions.fill(menu);
    });
    Composite logPage = tab(tabs, "Log");
    ((FillLayout)logPage.getLayout()).type = SWT.VERTICAL;
    log = new Table(logPage, SWT.FULL_SELECTION);
    log.setHeaderVisible(true);
    log.setFont(font);
    log.addListener(SWT.Selection, e -> selectCommit());
    comments = new Canvas(logPage, SWT.BORDER);
    GC gc = new GC(comments);
    // A row is the font height plus 4 pixels; with height 16 a row is 20 pixels, comment 3 starts
    // at y 60 and its text at y 62, inset 4 pixels on each side.
    rowHeight = gc.getFontMetrics().getHeight() + 4;
    gc.dispose();
    ColorProvider colors = new ColorProvider(display);
    comments.addListener(SWT.Paint, e -> {
      for (int i = 0; i < shownComments.size(); i++) {
        if (i == selectedComment) {
          e.gc.setBackground(display.getSystemColor(SWT.COLOR_LIST_SELECTION));
          e.gc.fillRectangle(0, i * rowHeight, comments.getClientArea().width, rowHeight);
        }
        hosting.paintComment(location, 4, i * rowHeight + 2, comments.getClientArea().width - 8, shownComments.get(i), e.gc, colors);
      }
    });
    comments.addListener(SWT.MouseDown, e -> {
      // Maps the click to a row: with rowHeight 20, y 45 gives row 2, which is kept if at least 3
      // comments show; otherwise it becomes -1 and the selection is cleared.
      selectedComment = e.y / rowHeight < shownComments.size() ? e.y / rowHeight : -1;
      comments.redraw();
    });
    menu(comments, this::commentMenu);
    files = new org.eclipse.swt.widgets.List(logPage, SWT.BORDER | SWT.V_SCROLL);
    files.addListener(SWT.Selection, e -> compareCommitFile());
    branches = new Tree(tab(tabs, "Branches"), SWT.FULL_SELECTION);
    branches.setHeaderVisible(true);
    for (String column : new String[] {"Graph", "Id", "Refs", "Subject"}) {
      new TableColumn(log, SWT.NONE).setText(column);
    }
    for (String column : new String[] {"Branch", "Upstream / URL", "Push Target", "Pull", "Git-Flow", "Pull Request"}) {
      new TreeColumn(branches, SWT.NONE).setText(column);
    }
    menu(branches, this::branchMenu);
    if (hosting != null) {
      // Provider changes are moved to the UI thread with asyncExec; the listener is removed when
      // the shell is disposed.
      ProviderListener listener = provider -> display.asyncExec(this::hostingChanged);
      hosting.addListener(listener);
      shell.addListener(SWT.Dispose, e -> hosting.removeListener(listener));
    }

    try {
      // Throws ConfigException when the root is not a repository, before the session is opened, so
      // session stays null.
      RepositoryConfig.open(this.root, context.getSettings());
      session = RepoSession.open(this.root, context.getSettings());
      // Applies the Git-Flow model to the opened repository once, at start.
      GitFlowModelProvider.apply(new RepoSettings(session, context), new OperationMonitor());
    }
    catch (ConfigException e) {
      // not a repository: the working tree refresh tells
    }
    catch (ScanException e) {
      fail(e);
    }
    shell.addListener(SWT.Dispose, e -> {
      if (session != null) {
        session.close();
      }
    });

    shell.setSize(1000, 640);
    shell.open();
    // The first refresh fills the table, log, branches and provider data once the shell is open.
    refresh();
  }

  private static Composite tab(TabFolder tabs, String name) {
    TabItem item = new TabItem(tabs, SWT.NONE);
    item.setText(name);
    Composite page = new Composite(tabs, SWT.NONE);
    page.setLayout(new FillLayout());
    item.setControl(page);
    return page;
  }

  /**
   * Gives control a menu that fill fills anew each time it shows.
   */
  private static void menu(Control control, Consumer<Menu> fill) {
    Menu menu = new Menu(control);
    control.setMenu(menu);
    // Old items are disposed each time the menu shows, so fill always starts from an empty menu
    // instead of adding to the last one.
    menu.addListener(SWT.Show, e -> {
      for (MenuItem item : menu.getItems()) {
        item.dispose();
      }
      fill.accept(menu);
    });
  }

  interface Work {
    void run() throws Exception;
  }

  /**
   * A menu item that does the work, then refreshes; a failure shows a notification.
   */
  private MenuItem item(Menu menu, String text, Work work) {
    MenuItem item = new MenuItem(menu, SWT.PUSH);
    item.setText(text);
    // refresh runs after the work both on success and on failure, so the views show the repository
    // as the work left it.
    item.addListener(SWT.Selection, e -> {
      try {
        work.run();
      }
      catch (Exception x) {
        fail(x);
      }
      refresh();
    });
    return item;
  }

  private void fail(Exception e) {
    // getMessage may be null; String.valueOf turns that into the text "null" instead of failing.
    Notification.create("sgRepositoryFailed", shell, "The operation failed.", String.valueOf(e.getMessage()), false, progress);
  }

  private static StyledText text(Composite parent, Font font) {
    StyledText text = new StyledText(parent, SWT.BORDER | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
    text.setFont(font);
    text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    return text;
  }

  /**
   * Refreshes the working tree model on a worker, and compares the selected changed file again, or
   * empties the compare when none is selected; then the pull requests and the selected commit's
   * comments.
   */
  private void refresh() {
    // The scan runs on a worker; scanned(null, null) is called here after it, so the changes table
    // is refilled for this refresh.
    TaskRunner.BACKGROUND.execute(() -> {
      try {
        holders.refresh(location, RefreshLevel.FULL, List.of(new ScanRange(PathResolver.ROOT, ScanLevel.FULL)), ScanMonitor.NONE);
        scanned(null, null);
        display.asyncExec(() -> {
          // Only a working tree compare is redone. With no file selected, compares is bumped so a
          // diff still running is dropped and both panes are emptied; compare then returns at
          // once.
          if (!shell.isDisposed() && diffContext == null) {
            if (table.getSelectionCount() == 0) {
              compares++;
              differ = null;
              left.setText("");
              right.setText("");
            }
            compare();
          }
        });
      }
      catch (ScanException e) {
        Notification.create("sgRefreshFailed", shell, "Could not read the repository '" + root + "'.", e.getMessage(), false, progress);
      }
      // The provider refresh runs on the worker after the scan, even when the scan failed; commit
      // is copied to a local because the UI thread may change it meanwhile.
      if (hosting != null && session != null) {
        hosting.refreshPullRequests(new RefreshContext(location), new TaskMonitor(), true, true);
        EntryType selected = commit;
        if (selected != null) {
          hosting.refreshCommentsAction(new CommitComparison(location, new DiffDescriptor(selected, PathResolver.ROOT)), true);
        }
        display.asyncExec(this::hostingChanged);
      }
    });
    // The log and branches are filled on the UI thread right away, without waiting for the
    // worker's scan.
    if (session != null) {
      try {
        fillLog();
        fillBranches();
      }
      catch (IOException | ScanException e) {
        fail(e);
      }
    }
  }

  /**
   * Lays out the commits of the branches and tags, newest first, one row a commit.
   */
  private void fillLog() throws IOException, LayoutException {
    log.removeAll();
    Map<String, String> refs = new HashMap<>();
    Map<String, RevCommit> commits = new HashMap<>();
    CommitGraph graph = new CommitGraph();
    try (RevWalk walk = new RevWalk(session.repository)) {
      // The sort must be set before the walk is iterated; it yields children before their parents
      // and keeps each branch's commits together.
      walk.sort(RevSort.TOPO_KEEP_BRANCH_TOGETHER);
      // Every branch, remote branch and tag starts the walk; refs collects the short names of all
      // refs on one commit, joined with ", ", for example "main, origin/main".
      for (Ref ref : session.repository.getRefDatabase().getRefsByPrefix(Constants.R_HEADS, Constants.R_REMOTES, Constants.R_TAGS)) {
        RevCommit commit = walk.parseCommit(ref.getObjectId());
        walk.markStart(commit);
        refs.merge(commit.name(), org.eclipse.jgit.lib.Repository.shortenRefName(ref.getName()), (a, b) -> a + ", " + b);
      }
      // The walk yields each commit once; the graph gets its id with its parent ids.
      for (RevCommit commit : walk) {
        List parents = new ArrayList();
        for (RevCommit parent : commit.getParents()) {
          parents.add(parent.name());
        }
        graph.add(commit.name(), parents);
        commits.put(commit.name(), commit);
      }
    }
    RowBuffer rows = new RowBuffer(graph);
    new GraphLayouter(graph, new LayoutOptions(), new NodeInfoProvider(graph)).layout(rows);
    // Gives one picture string per laid-out row, in the order of rows.laidOut(), so row i's node
    // key is the id of commit i.
    List<String> pictures = GraphDump.render(rows.laidOut(), graph, key -> "", false);
    for (int i = 0; i < pictures.size(); i++) {
      String id = (String)((GraphRowEntry)rows.laidOut().get(i)).node().key();
      TableItem item = new TableItem(log, SWT.NONE);
      // The id column shows the first 7 hex digits of the 40-character commit id, and trailing
      // blanks of the graph picture are stripped.
      item.setText(new String[] {pictures.get(i).stripTrailing(), id.substring(0, 7), refs.getOrDefault(id, ""),
        commits.get(id).getShortMessage()});
      // selectCommit reads this RevCommit back from the selected row.
      item.setData(commits.get(id));
    }
    for (TableColumn column : log.getColumns()) {
      column.pack();
    }
  }

  /**
   * Shows the local branches with their upstream, push target, pull mode and Git-Flow kind, and the
   * remotes with their URL and branches.
   */
  private void fillBranches() throws IOException, ScanException {
    // Everything built from the last fill is cleared, so entries of deleted branches or closed
    // pull requests do not linger.
    branches.removeAll();
    remoteBranches.clear();
    branchPullRequests.clear();
    BranchCategoryCollector categories = new BranchCategoryCollector();
    if (hosting != null) {
      // With a provider, pull request items are built from the current refs, the provider gets a
      // snapshot of the branches with them, each branch's pull requests are stored, and the items
      // are sorted into categories that are shown at the bottom.
      RefreshContext refreshed = new RefreshContext(location);
      List items = hosting.getPullRequestItems(location, new HashSet<>(refreshed.getRefs()), new BranchState(null, null), Set.of());
      BranchesSnapshot snapshot = new BranchesSnapshot(refreshed, items);
      hosting.onLocalChanged(snapshot);
      for (BranchBrowserEntry entry : (List<BranchBrowserEntry>)snapshot.getBranchEntries()) {
        branchPullRequests.put(entry.getRefName(), entry.getPullRequests());
      }
      hosting.decorateItems(location, items, categories);
    }
    RepositoryConfig repositoryConfig = RepositoryConfig.open(root, context.getSettings());
    RemoteConfig config = RemoteConfig.fromRepository(session, context);
    GitFlowConfig flow = GitFlowConfig.read(session, context);
    TreeItem local = node(branches, "Local Branches");
    for (Ref ref : session.repository.getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
      RefName branch = RefName.parse(ref.getName());
      RefName upstream = config.getUpstreamBranch(branch);
      PushPlan push = config.getPushTargets(branch, null, false, true);
      // Columns: the upstream's short name; push targets as remote/branch joined with ", "; the
      // pull mode from the repository config, or its default; the Git-Flow kind, the first match
      // in the order master, develop, feature, release, hotfix, support, and empty without a
      // Git-Flow config; the pull requests as text.
      TreeItem item = node(local, branch.getName(), upstream != null ? upstream.getShortName() : "",
        push == null ? "" : ((List<RefName>)push.getTargets()).stream()
        .map(target -> push.getRemote().getName() + "/" + target.getBranchName()).collect(Collectors.joining(", ")), repositoryConfig.resolvePullModeOrDefault(branch, upstream).getName(), flow == null ? ""
        : flow.isMasterBranch(branch, false) ? "master" : flow.isDevelopBranch(branch, false) ? "develop" : flow.isFeatureBranch(branch)
        ? "feature" : flow.isReleaseBranch(branch) ? "release" : flow.isHotfixBranch(branch) ? "hotfix" : flow.isSupportBranch(branch) ? "support" : "",
        ((List<Object>)branchPullRequests.getOrDefault(branch, List.of())).stream().map(String::valueOf).collect(Collectors.joining(", ")));
      // RefName data marks the row as a local branch for branchMenu.
      item.setData(branch);
    }
    TreeItem remotes = node(branches, "Remotes");
    for (RemoteEntry remote : (List<RemoteEntry>)config.getRemoteEntries()) {
      TreeItem item = node(remotes, remote.getName(), remote.getUrl().toString());
      TrackingRemote tracking = config.findRemoteRef(remote.getName());
      // A remote without tracking info lists no branches; branches whose entry has no target are
      // also collected as Set Upstream choices.
      for (ServerRefEntry entry : tracking != null ? (List<ServerRefEntry>)config.getEntriesFor(tracking) : List.<ServerRefEntry>of()) {
        node(item, entry.getBranch().getShortName());
        if (entry.getTarget() == null) {
          remoteBranches.add(entry.getBranch());
        }
      }
    }
    // Each category becomes a top-level node whose entries keep themselves as data, so branchMenu
    // can offer their pull request actions.
    categories.getCategories().forEach((category, entries) -> {
      TreeItem item = node(branches, category.getName());
      for (Object entry : entries) {
        node(item, entry.toString()).setData(entry);
      }
    });
    for (TreeColumn column : branches.getColumns()) {
      column.pack();
    }
  }

  private static TreeItem node(Object parent, String... texts) {
    // The parent is either the tree or an item; both the new item and its parent are expanded, so
    // the tree shows fully open.
    TreeItem item = parent instanceof Tree tree ? new TreeItem(tree, SWT.NONE) : new TreeItem((TreeItem)parent, SWT.NONE);
    item.setText(texts);
    item.setExpanded(true);
    if (parent instanceof TreeItem p) {
      p.setExpanded(true);
    }
    return item;
  }

  /**
   * The menu of a local branch: Set Upstream and Pull with Rebase, then its pull request's actions
   * or Create Pull Request; of a pull request entry, its actions.
   */
  private void branchMenu(Menu menu) {
    TreeItem[] selection = branches.getSelection();
    Object data = selection.length > 0 ? selection[0].getData() : null;
    // A local branch row yields its pull requests, a category entry yields itself, and header or
    // remote rows have null data and yield nothing.
    List nodes = data instanceof RefName ? branchPullRequests.getOrDefault(data, List.of()) : data != null ? List.of(data) : List.of();
    if (hosting != null && !nodes.isEmpty()) {
      MenuBuilder actions = new MenuBuilder();
      hosting.addPullRequestMenuItems(ref, nodes, actions, new MenuContext());
      actions.fill(menu);
    }
    // Only local branch rows go on to the branch items below.
    if (!(data instanceof RefName branch)) {
      return;
    }
    RefName upstreamBranch = RemoteConfig.fromRepository(session, context).getUpstreamBranch(branch);
    // Create Pull Request appears only when the branch has no pull request yet, has an upstream,
    // and the provider accepts that pair.
    if (hosting != null && nodes.isEmpty() && upstreamBranch != null && hosting.isPullRequestBranch(location, branch, upstreamBranch)) {
      item(menu, "Create Pull Request", () -> hosting.createPullRequest(ref, branch, upstreamBranch));
    }
    MenuItem upstream = new MenuItem(menu, SWT.CASCADE);
    upstream.setText("Set Upstream");
    upstream.setMenu(new Menu(menu));
    // One item for each collected remote branch; without any the submenu is empty.
    for (RefName target : remoteBranches) {
      item(upstream.getMenu(), target.getShortName(), () -> RemoteConfig.setUpstream(branch, target, this::warn, new RepoAccess(new Repo(session), context)));
    }
    MenuItem rebase = new MenuItem(menu, SWT.CHECK);
    rebase.setText("Pull with Rebase");
    // The check state comes from the Pull column (index 3), compared with the name of the rebase
    // mode.
    rebase.setSelection(selection[0].getText(3).equals(PullMode.REBASE.getName()));
    // The change is saved at once and refresh follows, so the Pull column shows the new mode.
    rebase.addListener(SWT.Selection, e -> {
      try {
        RepositoryConfig config = RepositoryConfig.open(root, context.getSettings());
        config.setBranchRebase(branch, rebase.getSelection());
        config.save();
      }
      catch (ScanException x) {
        fail(x);
      }
      refresh();
    });
  }

  private void warn(String message) {
    Notification.create("sgRepositoryWarning", shell, "Warning", message, false, progress);
  }

  @Override
  public void scanned(@Nullable ScanRanges ranges, @Nullable Set untracked) {
    // Moves the refill to the UI thread, since the holders may call this from a worker.
    display.asyncExec(this::fill);
  }

  /**
   * Shows the changed files of the held model, as the two columns of git status --short, with the
   * state of conflicts and submodules.
   */
  private void fill() {
    RepoModel model = holders.getModel(location);
    // Nothing to show once the shell is gone or before the holders have a model for this location.
    if (shell.isDisposed() || model == null) {
      return;
    }
    counts.setText(model.getChangeCount() + " changed, " + model.getStagedCount() + " staged"
      + (model.isConflicted() ? ", conflicted" : ""));
    // Keyed by path, so rows come sorted by path with one row per path.
    Map<String, ModelEdge> changes = new TreeMap<>();
    for (ModelEdge edge : (Iterable<ModelEdge>)model.getEdges()) {
      SubmoduleState state = model.getSubmoduleState(edge.getTo());
      // An edge gets a row when it has any index status, a working tree relevance other than
      // CLEAN, a change other than TRACKED, or a dirty submodule; && binds tighter than ||.
      if (edge.getStatus() != null || edge.getRelevance() != null && edge.getRelevance() != ChangeKind.CLEAN
            || edge.getChange() != null && edge.getChange() != ChangeType.TRACKED || state != null && state.isDirty()) {
        changes.put(edge.getTo().getPath(), edge);
      }
    }
    // The selection is carried over the refill by the path text in the first column.
    TableItem[] selected = table.getSelection();
    String selectedPath = selected.length > 0 ? selected[0].getText() : null;
    table.removeAll();
    for (ModelEdge edge : changes.values()) {
      SubmoduleState state = model.getSubmoduleState(edge.getTo());
      TableItem item = new TableItem(table, SWT.NONE);
      item.setData(edge);
      if (edge.getTo().getPath().equals(selectedPath)) {
        table.setSelection(item);
      }
      // State column: "conflict" for a conflicted edge, otherwise for a submodule "submodule"
      // followed by dirty or clean when its state is known, otherwise empty.
      item.setText(new String[] {edge.getTo().getPath(), letter(edge.getStatus()), letter(edge.getRelevance()),
        edge.getStatus() == ChangeKind.CONFLICT ? "conflict" : edge.getKind() != NodeKind.SUBMODULE ? ""
        : "submodule" + (state == null ? "" : state.isDirty() ? ", dirty" : ", clean")});
    }
    for (TableColumn column : table.getColumns()) {
      column.pack();
    }
    // The changed paths are handed to the commit message editor as its word set.
    Set paths = new HashSet();
    for (ModelEdge edge : changes.values()) {
      paths.add(edge.getTo());
    }
    message.setWordSets(() -> paths);
  }

  private static String letter(@Nullable Object kind) {
    // The ChangeKind ordinal indexes the string, so each constant's position picks its character
    // and the constants must not outnumber the string's characters; anything else, null included,
    // shows a blank.
    return kind instanceof ChangeKind k ? String.valueOf(" AMD?U".charAt(k.ordinal())) : " ";
  }

  /**
   * Compares the selected file's two versions as the compare type says, on a worker; a deleted
   * file's working tree side is empty.
   */
  private void compare() {
    TableItem[] selection = table.getSelection();
    // Nothing to compare without a selection, and submodules are not compared.
    if (selection.length == 0 || ((ModelEdge)selection[0].getData()).getKind() == NodeKind.SUBMODULE) {
      return;
    }
    ModelEdge edge = (ModelEdge)selection[0].getData();
    String path = edge.getTo().getPath();
    // From now on the panes show a working tree file.
    diffContext = null;
    // With Select Automatically on, a file whose status is set and whose relevance is CLEAN
    // compares HEAD with the index; so does any file when the chosen type is HEAD_VS_INDEX. Every
    // other case compares the index with the working tree.
    boolean headVsIndex = automatic.getSelection() && edge.getStatus() != null && edge.getRelevance() == ChangeKind.CLEAN
      || compareSettings.getCompareType() == CompareType.HEAD_VS_INDEX;
    // Taken on the UI thread before the worker starts, so requests are numbered in the order they
    // were asked for.
    int request = ++compares;
    TaskRunner.BACKGROUND.execute(() -> {
      // Each compare opens its own ScanSession, closed in finally whether or not the read
      // succeeds.
      ScanSession session = new ScanSession(root);
      try {
        org.eclipse.jgit.lib.Repository repo = session.getRepository();
        DirCacheEntry entry = repo.readDirCache().getEntry(path);
        // A path missing from the index has no entry, so the index side gets null content.
        DiffInput index = DiffInput.forContent(read(repo, entry != null ? entry.getObjectId() : null), "UTF-8", null);
        DiffInput head = null;
        if (headVsIndex) {
          // HEAD^{tree} resolves to the tree of the head commit; when it does not resolve, read
          // returns null and the side is empty.
          head = DiffInput.forContent(read(repo, path, repo.resolve("HEAD^{tree}")), "UTF-8", null);
        }
        Path file = root.resolve(path);
        // Left and right are HEAD and index, or index and working tree; a missing working tree
        // file gives empty content, and line endings are checked only when the working tree is a
        // side.
        diff(path, headVsIndex ? head : index, headVsIndex ? index : Files.exists(file) ? DiffInput.forFile(file, "UTF-8", LineEnding.LF, true)
          : DiffInput.forContent(null, "UTF-8", null), !headVsIndex, request);
      }
      catch (IOException | ScanException e) {
        Notification.create("sgCompareFailed", shell, "Could not compare '" + path + "'.", String.valueOf(e.getMessage()), false, progress);
      }
      finally {
        session.close();
      }
    });
  }

  /**
   * Compares the two sides on a worker, the line endings of the working tree side checked if check;
   * the compare shows unless a later one was asked for than request.
   */
  private void diff(String path, DiffInput left, DiffInput right, boolean check, int request) {
    // The differ is built on the calling thread; whenever it updates it posts showCompare, which
    // shows whatever differ is current by then.
    TextFileDiffer next = new TextFileDiffer(new DiffRepository(progress), path, left, right, progress, check, new DiffOptions(WhitespaceIgnoreType.NONE),
      new FileHistory(), new DiffSettings(false), () -> display.asyncExec(this::showCompare), DiffFilter.NONE,
      new Preferences(Settings.getInstance()), TaskRunner.BACKGROUND);
    display.asyncExec(() -> {
      // A stale result is dropped: if requests 3 and 4 were asked for and 3 finishes last, 3 no
      // longer equals compares and is ignored.
      if (request == compares) {
        differ = next;
        showCompare();
      }
    });
  }

  /**
   * Shows the comments of the selected commit and lists its changed files; the comments are loaded
   * on a worker.
   */
  private void selectCommit() {
    // Called on the log's Selection event; the row's data is the RevCommit that fillLog stored.
    RevCommit selected = (RevCommit)log.getSelection()[0].getData();
    commit = new EntryType(selected);
    selectedComment = -1;
    files.removeAll();
    try (RevWalk walk = new RevWalk(session.repository); DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
      formatter.setRepository(session.repository);
      // Diffs against the first parent; a root commit passes a null old tree.
      for (DiffEntry entry : formatter.scan(selected.getParentCount() > 0 ? walk.parseCommit(selected.getParent(0)).getTree() : null,
            selected.getTree())) {
        // A deleted file's new path names no real file, so its old path is listed.
        files.add(entry.getChangeType() == DiffEntry.ChangeType.DELETE ? entry.getOldPath() : entry.getNewPath());
      }
    }
    catch (IOException e) {
      fail(e);
    }
    if (hosting != null) {
      CommitComparison comparison = new CommitComparison(location, new DiffDescriptor(commit, PathResolver.ROOT));
      // Comments are fetched on a worker and shown by hostingChanged afterwards; the direct call
      // below shows what the provider already holds.
      TaskRunner.BACKGROUND.execute(() -> {
        hosting.refreshCommentsAction(comparison, true);
        display.asyncExec(this::hostingChanged);
      });
    }
    hostingChanged();
  }

  /**
   * Shows what the hosting provider knows now: the pull requests and the comments.
   */
  private void hostingChanged() {
    if (shell.isDisposed() || hosting == null) {
      return;
    }
    // Branches are refilled so the Pull Request column matches the provider.
    if (session != null) {
      try {
        fillBranches();
      }
      catch (IOException | ScanException e) {
        fail(e);
      }
    }
    // Rebuilt from scratch: the revision's comments that are CommentRows, then the review
    // comments.
    shownComments.clear();
    if (commit != null) {
      for (Object item : hosting.getCommentsForRevision(location, commit)) {
        if (item instanceof CommentRow row) {
          shownComments.add(row);
        }
      }
      shownComments.addAll(hosting.getReviewComments(location, commit));
    }
    comments.redraw();
    showDiffComments();
  }

  /**
   * The menu of the comments: the selected comment's actions, Add Comment and Open in Browser.
   */
  private void commentMenu(Menu menu) {
    ActionList actions = new ActionList();
    if (hosting != null && selectedComment >= 0) {
      CommentRow row = shownComments.get(selectedComment);
      hosting.addCommentMenuActions(ref, row, actions);
      for (MenuAction action : actions) {
        // A delete action is enabled only when the provider allows deleting that comment.
        if (action instanceof DeleteCommentAction && row instanceof CommentNode node) {
          action.setEnabled(hosting.canDeleteComment(location, node));
        }
      }
    }
    if (hosting != null && commit != null) {
      actions.addAll(hosting.createCommentActions(location, new SelectionContext(null, commit)));
      String url = hosting.getCommitUrl(location, commit);
      // The browser item is added only when the provider can build a URL for the commit.
      if (url != null) {
        MenuItem open = new MenuItem(menu, SWT.PUSH);
        open.setText("Open in Browser");
        open.addListener(SWT.Selection, e -> Browser.open(url));
      }
    }
    actions.fill(menu);
  }

  /**
   * Compares the selected changed file of the commit against the commit's parent.
   */
  private void compareCommitFile() {
    String path = files.getItem(files.getSelectionIndex());
    // Set before the diff, so refresh leaves this compare alone and the right pane can offer new
    // comments on it.
    diffContext = new DiffContext(location, new DiffDescriptor(commit, PathResolver.ROOT), new FilePath(path));
    try (RevWalk walk = new RevWalk(session.repository)) {
      RevCommit selected = walk.parseCommit(commit);
      RevCommit parent = selected.getParentCount() > 0 ? walk.parseCommit(selected.getParent(0)) : null;
      // Left is the file in the first parent (empty for a root commit or a file new in this
      // commit), right the file in the commit; line endings are not checked.
      diff(path, DiffInput.forContent(parent != null ? read(session.repository, path, parent.getTree()) : null, "UTF-8", null),
        DiffInput.forContent(read(session.repository, path, selected.getTree()), "UTF-8", null), false, ++compares);
    }
    catch (IOException e) {
      fail(e);
    }
    // Switches to the Compare tab, the first one, to show the result.
    tabs.setSelection(0);
  }

  @Nullable
  private static byte[] read(org.eclipse.jgit.lib.Repository repo, String path, @Nullable ObjectId tree) throws IOException {
    // TreeWalk.forPath returns null when the path is not in the tree, and a null tree skips the
    // walk; both give null bytes, which the caller treats as an empty side.
    TreeWalk walk = tree != null ? TreeWalk.forPath(repo, path, tree) : null;
    return read(repo, walk != null ? walk.getObjectId(0) : null);
  }

  @Nullable
  private static byte[] read(org.eclipse.jgit.lib.Repository repo, @Nullable ObjectId id) throws IOException {
    // Loads the whole blob into memory.
    return id != null ? repo.open(id).getBytes() : null;
  }

  private void showCompare() {
    // differ is null before the first compare and after refresh empties the panes.
    if (shell.isDisposed() || differ == null) {
      return;
    }
    DiffViewState state = differ.getViewState();
    show(left, state.getLeftLines(), state.leftHighlights(), state, true);
    show(right, state.getRightLines(), state.rightHighlights(), state, false);
    showDiffComments();
  }

  /**
   * Lists the inline comments of the commit's file that is compared.
   */
  private void showDiffComments() {
    diffComments.removeAll();
    // Inline comments show only with a provider and while a commit file is compared.
    for (Object item : hosting != null && diffContext != null ? hosting.getCommentsForDiff(diffContext, DiffSide.BOTH) : List.of()) {
      DatedEntry entry = ((CommentItem)item).getEntry();
      // Bitbucket inline comments are prefixed with their side and line, the others only with
      // author and text.
      diffComments.add((entry instanceof BitbucketInlineComment inline ? inline.getSide() + " " + inline.getLine() + ": " : "")
        + entry.getAuthor().getName() + ": " + entry.getText());
    }
  }

  /**
   * Shows one side: the changed blocks' lines on a background, the changes inside them on a
   * stronger one, and the lines that highlights holds on a third.
   */
  private static void show(StyledText text, @Nullable List lines, LineHighlights highlights, DiffViewState state, boolean isLeft) {
    // The lines are joined without separators; null lines leave the pane empty and unstyled.
    text.setText(lines != null ? String.join("", lines) : "");
    if (lines == null) {
      return;
    }
    for (int i = 0; i < state.getBlocks().size(); i++) {
      DiffBlock block = (DiffBlock)state.getBlocks().get(i);
      int start = isLeft ? block.leftStart() : block.rightStart();
      int count = isLeft ? block.leftNormalCount() : block.rightNormalCount();
      text.setLineBackground(start, count, CHANGED);
      DiffResult inner = (DiffResult)state.getInnerLines().get(i);
      for (int line = 0; inner != null && line < count; line++) {
        for (RangeEntry range : (List<RangeEntry>)(isLeft ? inner.getLeftRanges(line) : inner.getRightRanges(line))) {
          text.setStyleRange(new StyleRange(text.getOffsetAtLine(start + line) + range.from(), range.to() - range.from(), null, INNER));
        }
      }
    }
    // The highlight keys are line indexes, each colored as one whole line.
    for (Integer line : (Set<Integer>)highlights.getStyles().keySet()) {
      text.setLineBackground(line, 1, LINE_ENDING);
    }
  }
}
