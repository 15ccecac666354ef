package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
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

    shell.setSize(1000, 640);
    shell.open();
    refresh();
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
        : "submodule " + (edge.getChange() != null ? edge.getChange().getKind() : "") + (state != null && state.isDirty() ? ", dirty" : "")});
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
