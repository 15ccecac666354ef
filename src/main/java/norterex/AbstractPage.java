package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A page of the page host: a message built by buildContent, with links and buttons whose actions
 * go to onAction.
 */
public abstract class AbstractPage {
  /**
   * The buttons that configureButtons may ask for: Done marks the page done, Next shows the next
   * page, Close removes the page.
   */
  public static final int DONE = 1;
  /**
   * These are bit flags, so they combine with | as addButtons does; for example, DONE | CLOSE is
   * 5.
   */
  public static final int NEXT = 2;
  public static final int CLOSE = 4;

  private static final Log LOG = LogFactory.getLog("norterex.page");

  final String title;
  final MessageLevel level;
  final boolean singlePage;
  private final String internalName;
  private final PageHost host;
  /**
   * Starts at 0. Only addButtons changes it, and no bit is ever removed.
   */
  private int buttons;
  private boolean done;

  /**
   * The resource and the options are not read by this page host. A single page shows no Next
   * button.
   */
  protected AbstractPage(@NotNull String title, @Nullable String resource, @NotNull String internalName, @NotNull MessageLevel level,
      @Nullable PageOptions options, boolean isSinglePage, @NotNull PageHost host) {
    this.title = title;
    this.internalName = internalName;
    this.level = level;
    this.singlePage = isSinglePage;
    this.host = host;
  }

  public abstract void buildContent(@NotNull GraphEvent builder);

  /**
   * Handles the actions of the buttons: "done", "next" and "close".
   */
  public void onAction(@NotNull String action) {
    if ("done".equals(action)) {
      setDone(true);
    }
    else if ("next".equals(action)) {
      host.showNext(this);
    }
    else if ("close".equals(action)) {
      host.removePage(this);
    }
    else {
      // An unknown action is logged, not thrown, so a subclass may pass every action it does not
      // handle on to this method.
      LOG.warn("Page " + internalName + " has no action " + action);
    }
  }

  public boolean isDone() {
    return done;
  }

  /**
   * A page that is done shows a check mark in its tab.
   */
  public void setDone(boolean done) {
    this.done = done;
    // Every call reaches the host so that it redraws the tab, even when the value does not change.
    host.update(this);
  }

  /**
   * Asks for the buttons the page shows, by adding them; a page shows Close unless it asks
   * otherwise.
   */
  protected void configureButtons() {
    // A subclass that overrides this without calling super shows no Close button.
    addButtons(CLOSE);
  }

  protected final void addButtons(int buttons) {
    this.buttons |= buttons;
  }

  int getButtons() {
    return buttons;
  }

  protected void addLink(@NotNull String text, @NotNull String action, @NotNull GraphEvent builder) {
    builder.addLink(text, action);
  }

  protected void addSeparator(@NotNull GraphEvent builder) {
    builder.addBreaks(2);
  }

  protected void addFooter(@NotNull GraphEvent builder) {
    builder.addText("Thank you for using " + Product.getName() + "!");
  }

  protected void addDisclaimer(@NotNull GraphEvent builder) {
    builder.addText("This page comes with " + Product.getName() + " itself: nothing was sent or downloaded to show it.");
  }
}
