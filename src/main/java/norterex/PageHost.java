/*
 * Shows each added page in its own tab: a two-column panel with the page level's system icon, a
 * read-only styled text the page fills through a GraphEvent builder, and a row of buttons. Text
 * actions and button presses both go to the page's onAction. Pages are found again by identity
 * through the tab's data, so update, showNext and removePage do nothing for a page never added.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows pages, one tab each: the level's icon, the page's text and its buttons.
 */
public class PageHost {
  /**
   * LABELS and ACTIONS pair up by index, and index i answers to bit 1 << i of the page's button
   * mask.
   */
  private static final String[] LABELS = {"Done", "Next", "Close"};
  private static final String[] ACTIONS = {"done", "next", "close"};

  private final TabFolder folder;

  public PageHost(@NotNull Composite parent) {
    folder = new TabFolder(parent, SWT.TOP);
  }

  public void addPage(@NotNull AbstractPage page) {
    TabItem item = new TabItem(folder, SWT.NONE);
    item.setData(page);
    Composite panel = new Composite(folder, SWT.NONE);
    panel.setLayout(new GridLayout(2, false));
    Label icon = new Label(panel, SWT.NONE);
    icon.setImage(folder.getDisplay().getSystemImage(page.level.image));
    icon.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
    StyledText text = new StyledText(panel, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
    text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    Styling.apply(text, false);
    GraphEvent builder = new GraphEvent();
    page.buildContent(builder);
    // Actions from the text go to the same onAction the buttons use.
    builder.show(text, page::onAction);
    // Runs before getButtons is read, so the page can settle its buttons first.
    page.configureButtons();
    Composite bar = new Composite(panel, SWT.NONE);
    bar.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
    bar.setLayout(new RowLayout());
    // A single page loses the NEXT bit; every other bit is kept.
    int buttons = page.getButtons() & (page.singlePage ? ~AbstractPage.NEXT : ~0);
    for (int i = 0; i < LABELS.length; i++) {
      // Example: a mask of 0b101 makes Done and Close, not Next.
      if ((buttons & 1 << i) != 0) {
        // Copied per pass so each listener keeps its own action string.
        String action = ACTIONS[i];
        Button button = new Button(bar, SWT.PUSH);
        button.setText(LABELS[i]);
        button.addListener(SWT.Selection, e -> page.onAction(action));
      }
    }
    item.setControl(panel);
    update(page);
  }

  void update(@NotNull AbstractPage page) {
    TabItem item = find(page);
    if (item != null) {
      // A done page gets a check mark before its title.
      item.setText((page.isDone() ? "\u2713 " : "") + page.title);
    }
  }

  void showNext(@NotNull AbstractPage page) {
    TabItem item = find(page);
    if (item != null) {
      // Wraps around: with three tabs, the tab at index 2 selects index (2 + 1) % 3 = 0.
      folder.setSelection((folder.indexOf(item) + 1) % folder.getItemCount());
    }
  }

  void removePage(@NotNull AbstractPage page) {
    TabItem item = find(page);
    if (item != null) {
      // The panel is disposed explicitly along with its tab item.
      item.getControl().dispose();
      item.dispose();
    }
  }

  @Nullable
  private TabItem find(AbstractPage page) {
    for (TabItem item : folder.getItems()) {
      // Compared by identity, not equals.
      if (item.getData() == page) {
        return item;
      }
    }
    return null;
  }
}
