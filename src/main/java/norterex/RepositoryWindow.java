package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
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
 * commit message) beside a tab folder whose Compare tab compares the selected file. It is the
 * RefreshListener of its model holders: each scan fills the table anew.
 */
public final class RepositoryWindow implements RefreshListener {
  private static final Color CHANGED = new Color(220, 235, 255);
  private static final Color INNER = new Color(170, 200, 255);
  private static final Color LINE_ENDING = new Color(255, 215, 215);

  private final Path root;
  private final RepoLocation location;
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
  private final Context context = new Context(new ConfigOptions(Paths.get(System.getProperty("user.home"), ".gitconfig")));
  private RepoSession session;
  private final Table log;
  private final Tree branches;
  private final List<RefName> remoteBranches = new ArrayList<>();
  private volatile TextFileDiffer differ;

  /**
   * Opens the window of the repository whose working tree is root; it closes with parent.
   */
  public RepositoryWindow(@NotNull Shell parent, @NotNull Path root) {
    this.root = root.toAbsolutePath().normalize();
    location = new RepoLocation(this.root, null);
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
    MenuItem init = item(gitFlow.getMenu(), "Initialize", () -> {
      GitFlowConfig.save(GitFlowConfig.DEFAULT, session, context);
      new GitFlowModelProvider(GitFlowConfig.DEFAULT, new RepoSettings(session, context)).createOperations().init(new ProgressMonitor2());
    });
    MenuItem remove = item(gitFlow.getMenu(), "Remove Configuration", () -> GitFlowConfig.removeConfig(session, context));
    gitFlow.getMenu().addListener(SWT.Show, e -> {
      boolean configured = session != null && GitFlowConfig.read(session, context) != null;
      init.setEnabled(session != null && !configured);
      remove.setEnabled(configured);
    });

    Composite[] pane = new Composite[1];
    SideAction side = new SideAction("Show or hide the changes", () -> {
      GridData data = (GridData)pane[0].getLayoutData();
      data.exclude = !data.exclude;
      pane[0].setVisible(!data.exclude);
      shell.layout();
    });
    new ChangesSideButton("Changes", true, side, new ColorFactory(new RGB(160, 160, 160)), shell);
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
    table.addListener(SWT.Selection, e -> compare());
    message = new CommitMessageEditor("", true, new Point(200, 80), new CommitSettings(new Preferences(Settings.getInstance()), true),
      progress, pane[0]);

    TabFolder tabs = new TabFolder(shell, SWT.NONE);
    tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    TabItem compareTab = new TabItem(tabs, SWT.NONE);
    compareTab.setText("Compare");
    Composite compare = new Composite(tabs, SWT.NONE);
    compare.setLayout(new GridLayout(2, true));
    compareTab.setControl(compare);
    Combo type = new Combo(compare, SWT.READ_ONLY);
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
    Font font = new Font(display, "Monospace", 10, SWT.NORMAL);
    shell.addListener(SWT.Dispose, e -> font.dispose());
    left = text(compare, font);
    right = text(compare, font);
    log = new Table(tab(tabs, "Log"), SWT.FULL_SELECTION);
    log.setHeaderVisible(true);
    log.setFont(font);
    branches = new Tree(tab(tabs, "Branches"), SWT.FULL_SELECTION);
    branches.setHeaderVisible(true);
    for (String column : new String[] {"Graph", "Id", "Refs", "Subject"}) {
      new TableColumn(log, SWT.NONE).setText(column);
    }
    for (String column : new String[] {"Branch", "Upstream / URL", "Push Target", "Pull", "Git-Flow"}) {
      new TreeColumn(branches, SWT.NONE).setText(column);
    }
    branches.setMenu(new Menu(branches));
    branches.getMenu().addListener(SWT.Show, e -> branchMenu());

    try {
      RepositoryConfig.open(this.root, context.getSettings());
      session = RepoSession.open(this.root, context.getSettings());
      GitFlowModelProvider.apply(new RepoSettings(session, context), new ProgressMonitor2());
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

  interface Work {
    void run() throws Exception;
  }

  /**
   * A menu item that does the work, then refreshes; a failure shows a notification.
   */
  private MenuItem item(Menu menu, String text, Work work) {
    MenuItem item = new MenuItem(menu, SWT.PUSH);
    item.setText(text);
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
    Notification.create("sgRepositoryFailed", shell, "The operation failed.", String.valueOf(e.getMessage()), false, progress);
  }

  private static StyledText text(Composite parent, Font font) {
    StyledText text = new StyledText(parent, SWT.BORDER | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
    text.setFont(font);
    text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    return text;
  }

  /**
   * Refreshes the working tree model on a worker, and compares the selected file again.
   */
  private void refresh() {
    TaskRunner.BACKGROUND.execute(() -> {
      try {
        holders.refresh(location, RefreshLevel.FULL, List.of(new ScanRange(PathResolver.ROOT, ScanLevel.FULL)), ScanMonitor.NONE);
        scanned(null, null);
      }
      catch (ScanException e) {
        Notification.create("sgRefreshFailed", shell, "Could not read the repository '" + root + "'.", e.getMessage(), false, progress);
      }
    });
    if (differ != null) {
      differ.refresh();
    }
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
      walk.sort(RevSort.TOPO_KEEP_BRANCH_TOGETHER);
      for (Ref ref : session.repository.getRefDatabase().getRefsByPrefix(Constants.R_HEADS, Constants.R_REMOTES, Constants.R_TAGS)) {
        RevCommit commit = walk.parseCommit(ref.getObjectId());
        walk.markStart(commit);
        refs.merge(commit.name(), org.eclipse.jgit.lib.Repository.shortenRefName(ref.getName()), (a, b) -> a + ", " + b);
      }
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
    List<String> pictures = GraphDump.render(rows.laidOut(), graph, key -> "", false);
    for (int i = 0; i < pictures.size(); i++) {
      String id = (String)((GraphRowEntry)rows.laidOut().get(i)).node().key();
      new TableItem(log, SWT.NONE).setText(new String[] {pictures.get(i).stripTrailing(), id.substring(0, 7),
        refs.getOrDefault(id, ""), commits.get(id).getShortMessage()});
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
    branches.removeAll();
    remoteBranches.clear();
    RepositoryConfig repositoryConfig = RepositoryConfig.open(root, context.getSettings());
    RemoteConfig config = RemoteConfig.fromRepository(session, context);
    GitFlowConfig flow = GitFlowConfig.read(session, context);
    TreeItem local = node(branches, "Local Branches");
    for (Ref ref : session.repository.getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
      RefName branch = RefName.parse(ref.getName());
      RefName upstream = config.getUpstreamBranch(branch);
      PushPlan push = config.getPushTargets(branch, null, false, true);
      TreeItem item = node(local, branch.getName(), upstream != null ? upstream.getShortName() : "",
        push == null ? "" : ((List<RefName>)push.getTargets()).stream()
        .map(RefName::getShortName).collect(Collectors.joining(", ")), repositoryConfig.resolvePullModeOrDefault(branch, upstream).getName(), flow == null ? ""
        : flow.isMasterBranch(branch, false) ? "master" : flow.isDevelopBranch(branch, false) ? "develop" : flow.isFeatureBranch(branch)
        ? "feature" : flow.isReleaseBranch(branch) ? "release" : flow.isHotfixBranch(branch) ? "hotfix" : flow.isSupportBranch(branch) ? "support" : "");
      item.setData(branch);
    }
    TreeItem remotes = node(branches, "Remotes");
    for (RemoteEntry remote : (List<RemoteEntry>)config.getRemoteEntries()) {
      TreeItem item = node(remotes, remote.getName(), remote.getUrl().toString());
      TrackingRemote tracking = config.findRemoteRef(remote.getName());
      for (ServerRefEntry entry : tracking != null ? (List<ServerRefEntry>)config.getEntriesFor(tracking) : List.<ServerRefEntry>of()) {
        node(item, entry.getBranch().getShortName());
        remoteBranches.add(entry.getBranch());
      }
    }
    for (TreeColumn column : branches.getColumns()) {
      column.pack();
    }
  }

  private static TreeItem node(Object parent, String... texts) {
    TreeItem item = parent instanceof Tree tree ? new TreeItem(tree, SWT.NONE) : new TreeItem((TreeItem)parent, SWT.NONE);
    item.setText(texts);
    item.setExpanded(true);
    if (parent instanceof TreeItem p) {
      p.setExpanded(true);
    }
    return item;
  }

  /**
   * The menu of a local branch: Set Upstream and Pull with Rebase.
   */
  private void branchMenu() {
    Menu menu = branches.getMenu();
    for (MenuItem item : menu.getItems()) {
      item.dispose();
    }
    TreeItem[] selection = branches.getSelection();
    if (selection.length == 0 || !(selection[0].getData() instanceof RefName branch)) {
      return;
    }
    MenuItem upstream = new MenuItem(menu, SWT.CASCADE);
    upstream.setText("Set Upstream");
    upstream.setMenu(new Menu(menu));
    for (RefName target : remoteBranches) {
      item(upstream.getMenu(), target.getShortName(), () -> RemoteConfig.setUpstream(branch, target, this::warn, new RepoAccess(new Repo(session), context)));
    }
    MenuItem rebase = new MenuItem(menu, SWT.CHECK);
    rebase.setText("Pull with Rebase");
    rebase.setSelection(selection[0].getText(3).equals(PullMode.REBASE.getName()));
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
    display.asyncExec(this::fill);
  }

  /**
   * Shows the changed files of the held model, as the two columns of git status --short, with the
   * state of conflicts and submodules.
   */
  private void fill() {
    RepoModel model = holders.getModel(location);
    if (shell.isDisposed() || model == null) {
      return;
    }
    counts.setText(model.getChangeCount() + " changed, " + model.getStagedCount() + " staged"
      + (model.isConflicted() ? ", conflicted" : ""));
    Map<String, ModelEdge> changes = new TreeMap<>();
    for (ModelEdge edge : (Iterable<ModelEdge>)model.getEdges()) {
      SubmoduleState state = model.getSubmoduleState(edge.getTo());
      if (edge.getStatus() != null || edge.getRelevance() != null && edge.getRelevance() != ChangeKind.CLEAN
            || edge.getChange() != null && edge.getChange() != ChangeType.TRACKED || state != null && state.isDirty()) {
        changes.put(edge.getTo().getPath(), edge);
      }
    }
    table.removeAll();
    for (ModelEdge edge : changes.values()) {
      SubmoduleState state = model.getSubmoduleState(edge.getTo());
      TableItem item = new TableItem(table, SWT.NONE);
      item.setData(edge);
      item.setText(new String[] {edge.getTo().getPath(), letter(edge.getStatus()), letter(edge.getRelevance()),
        edge.getStatus() == ChangeKind.CONFLICT ? "conflict" : edge.getKind() != NodeKind.SUBMODULE ? ""
        : "submodule" + (state == null ? "" : state.isDirty() ? ", dirty" : ", clean")});
    }
    for (TableColumn column : table.getColumns()) {
      column.pack();
    }
    Set paths = new java.util.HashSet();
    for (ModelEdge edge : changes.values()) {
      paths.add(edge.getTo());
    }
    message.setWordSets(() -> paths);
  }

  private static String letter(@Nullable Object kind) {
    return kind instanceof ChangeKind k ? String.valueOf(" AMD?U".charAt(k.ordinal())) : " ";
  }

  /**
   * Compares the selected file's two versions as the compare type says, on a worker.
   */
  private void compare() {
    TableItem[] selection = table.getSelection();
    if (selection.length == 0 || ((ModelEdge)selection[0].getData()).getKind() == NodeKind.SUBMODULE) {
      return;
    }
    ModelEdge edge = (ModelEdge)selection[0].getData();
    String path = edge.getTo().getPath();
    boolean headVsIndex = automatic.getSelection() && edge.getStatus() != null && edge.getRelevance() == ChangeKind.CLEAN
      || compareSettings.getCompareType() == CompareType.HEAD_VS_INDEX;
    TaskRunner.BACKGROUND.execute(() -> {
      ScanSession session = new ScanSession(root);
      try {
        org.eclipse.jgit.lib.Repository repo = session.getRepository();
        DirCacheEntry entry = repo.readDirCache().getEntry(path);
        DiffInput index = DiffInput.forContent(read(repo, entry != null ? entry.getObjectId() : null), "UTF-8", null);
        DiffInput head = null;
        if (headVsIndex) {
          ObjectId tree = repo.resolve("HEAD^{tree}");
          TreeWalk walk = tree != null ? TreeWalk.forPath(repo, path, tree) : null;
          head = DiffInput.forContent(read(repo, walk != null ? walk.getObjectId(0) : null), "UTF-8", null);
        }
        differ = new TextFileDiffer(new Repository2(progress), path, headVsIndex ? head : index,
          headVsIndex ? index : DiffInput.forFile(root.resolve(path), "UTF-8", LineEnding.LF, true), progress, !headVsIndex,
          new DiffOptions(WhitespaceIgnoreType.NONE), new FileHistory(), new DiffSettings(false),
          () -> display.asyncExec(this::showCompare), DiffFilter.NONE, new Preferences(Settings.getInstance()),
          TaskRunner.BACKGROUND);
        display.asyncExec(this::showCompare);
      }
      catch (IOException | ScanException e) {
        Notification.create("sgCompareFailed", shell, "Could not compare '" + path + "'.", String.valueOf(e.getMessage()), false, progress);
      }
      finally {
        session.close();
      }
    });
  }

  @Nullable
  private static byte[] read(org.eclipse.jgit.lib.Repository repo, @Nullable ObjectId id) throws IOException {
    return id != null ? repo.open(id).getBytes() : null;
  }

  private void showCompare() {
    if (shell.isDisposed() || differ == null) {
      return;
    }
    DiffViewState state = differ.getViewState();
    show(left, state.getLeftLines(), state.leftHighlights(), state, true);
    show(right, state.getRightLines(), state.rightHighlights(), state, false);
  }

  /**
   * Shows one side: the changed blocks' lines on a background, the changes inside them on a
   * stronger one, and the lines that highlights holds on a third.
   */
  private static void show(StyledText text, @Nullable List lines, LineHighlights highlights, DiffViewState state, boolean isLeft) {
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
    for (Integer line : (Set<Integer>)highlights.getStyles().keySet()) {
      text.setLineBackground(line, 1, LINE_ENDING);
    }
  }
}
