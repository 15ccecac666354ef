/*
 * A menu action that first runs its callback, then asks SWT to open its URL with the system's
 * associated program.
 */
package norterex;

import org.eclipse.swt.program.Program;
import org.jetbrains.annotations.NotNull;

/**
 * Opens a web page in the user's browser.
 */
public final class OpenInBrowserAction extends MenuAction {
    private final String url;
    private final Runnable notify;

    public OpenInBrowserAction(@NotNull String url, @NotNull Runnable notify) {
        super("Open in Browser");
        this.url = url;
        this.notify = notify;
    }

    @NotNull
    public String getUrl() {
        return url;
    }

    @Override
    public void run() {
        // The callback runs before the launch, so it runs whether or not the launch succeeds.
        notify.run();
        Program.launch(url);
    }
}
