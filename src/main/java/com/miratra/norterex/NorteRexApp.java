package com.miratra.norterex;

import java.io.File;
import java.net.URISyntaxException;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.BitbucketProvider;
import norterex.Build;
import norterex.Callback;
import norterex.ConfigLocation;
import norterex.ConfigurationStore;
import norterex.ConnectionOptions;
import norterex.CrashSettings;
import norterex.GitFlowConfig;
import norterex.HostingContext;
import norterex.HttpUrl;
import norterex.Icon;
import norterex.LicenseState;
import norterex.LicenseValidator;
import norterex.MessageLevel;
import norterex.Notification;
import norterex.NotificationOptions;
import norterex.OperatingSystem;
import norterex.PageHost;
import norterex.Preferences;
import norterex.Product;
import norterex.PropertyLookup;
import norterex.RemoteCommands;
import norterex.RemotePingTask;
import norterex.RepositoryWindow;
import norterex.Settings;
import norterex.UiServices;

/**
 * The program: asks what must be asked before the main window opens, then runs the main window
 * with its pages until it is closed. An argument that names a directory opens that repository in a
 * window of its own; any other is the URL of a repository whose connection is checked.
 */
public final class NorteRexApp {

	private final String[] args;
	private final Display display = Display.getDefault();

	public NorteRexApp(String[] args) {
		this.args = args;
	}

	public void start() {
		// Loaded first, because the git-flow option below and the GTK check read their values from
		// these properties.
		PropertyLookup.load("norterex");
		GitFlowConfig.setUseAvhConfig(GitFlowConfig.AVH_1_12_OPTION.getValue());
		Product.init("NorteRex", "NorteRex", "norterex@examplevendor.example", "sales@examplevendor.example", "examplevendor", "examplevendor");

		// If the GTK dialog's open returns false, start returns before any shell, worker or timer
		// exists.
		String gtkVersion = getOldGtkVersion();
		if (gtkVersion != null && !new Gtk3VersionDialogProvider(this, gtkVersion).open()) {
			return;
		}
		CrashSettings crashSettings = new CrashSettings(Settings.getInstance());
		// The crash prompt is asked only while no choice is stored. A false answer from
		// shouldPrompt ends start here as well.
		if (!crashSettings.isChosen() && !CrashReportingPage.shouldPrompt(crashSettings, new Build(), new ConnectionOptions())) {
			return;
		}
		CommercialNag nag = CommercialNag.create();

		Shell shell = new Shell(display);
		shell.setText(Product.getName());
		shell.setLayout(new FillLayout());
		PageHost pageHost = new PageHost(shell);
		// The licence check runs on a worker thread. The purchase page and the nag timer then go
		// back to the display, since SWT widgets may only be touched from the display thread.
		runInBackground("Commercial nag", new Action("Initialize the commercial nag", () -> {
			nag.initialize(new LicenseState(Settings.getInstance()), new LicenseValidator(), ConfigLocation.global(), true);
			runOnDisplay(new Action("Offer the purchase page", () -> {
				nag.addPurchaseOffer(pageHost);
				if (nag.isActive()) {
					showNagWhenDue(nag);
				}
			}));
		}));
		runOnDisplay(new Action("Show the main window", () -> {
			addPages(pageHost, gtkVersion);
			shell.open();
			// The tab folder lays out its selected page when it is resized after it shows.
			shell.setSize(760, 520);
			BitbucketProvider hosting = new BitbucketProvider(new Preferences(Settings.getInstance()), new ConfigurationStore(),
				new HostingContext(UiServices.getInstance().getProgressListener()));
			// Each directory argument gets its own repository window over the main shell. All
			// these windows share this one hosting provider.
			for (String arg : args) {
				if (new File(arg).isDirectory()) {
					new RepositoryWindow(shell, new File(arg).toPath(), hosting);
				}
			}
		}));
		RemoteCommands.startServer(display);
		// Only arguments that are not directories are taken as repository URLs. Directory
		// arguments are handled in the window action above, so each argument is used once.
		for (String url : args) {
			if (!new File(url).isDirectory()) {
				checkRepository(url);
			}
		}
		// This is the SWT event loop. It sleeps while no event is pending, and start returns once
		// the main shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	void addPages(@NotNull PageHost host, @Nullable String gtkVersion) {
		if (gtkVersion != null) {
			host.addPage(new Gtk3VersionPage(this, "GTK Version", null, "gtk3Version", MessageLevel.WARNING, null, true, host, gtkVersion));
		}
		if (OperatingSystem.isMacOs()) {
			host.addPage(new MacOsSupportPage(this, "macOS 13", null, "macOsSupport", MessageLevel.INFO, null, false, host));
		}
		host.addPage(new TwitterPage("Twitter", null, "twitter", MessageLevel.INFO, null, false, host));
		host.addPage(new ReviewSitesPage("Review Sites", null, "reviewSites", MessageLevel.INFO, null, false, host));
	}

	/**
	 * Shows the nag if it is due, and again every minute on the display thread.
	 */
	private void showNagWhenDue(@NotNull CommercialNag nag) {
		nag.showNagIfDue(UiServices.getInstance().getProgressListener());
		// Rescheduled on every run, so the check repeats every 60000 ms on the display thread.
		// Nothing in this class stops it.
		display.timerExec(60000, () -> showNagWhenDue(nag));
	}

	/**
	 * Checks the connection to the repository on a worker thread; a failure shows a notification.
	 */
	void checkRepository(@NotNull String url) {
		try {
			// HttpUrl.parse runs here on the caller's thread, so a malformed URL reaches the catch
			// below rather than the worker. Action is a class, so the method reference takes the
			// Callback overload.
			runInBackground("Check " + url, new RemotePingTask(HttpUrl.parse(url))::execute);
		} catch (URISyntaxException e) {
			Notification.create("sgPingRepositoryFailed", null, "Could not connect to the repository '" + url + "'.", e.getMessage()
				+ "\n\nPlease check the repository URL.", false, UiServices.getInstance().getProgressListener()).setOptions(new NotificationOptions(false, false, false), Icon.ERROR);
		}
	}

	@NotNull
	Thread runInBackground(@NotNull String name, @NotNull Action action) {
		return new ActionTask(this, name, action).start();
	}

	@NotNull
	Thread runInBackground(@NotNull String name, @NotNull Callback callback) {
		return new CallbackTask(this, name, callback).start();
	}

	void runOnDisplay(@NotNull Action action) {
		new DisplayTask(this, display, action).start();
	}

	/**
	 * The GTK version when it is below 3.20, else null: SWT's reading, for which the property
	 * debug.gtkVersion may stand.
	 */
	@Nullable
	private static String getOldGtkVersion() {
		String version = PropertyLookup.getString("debug.gtkVersion", System.getProperty("org.eclipse.swt.internal.gtk.version"));
		if (version == null) {
			return null;
		}
		// For example, "3.18.9" gives 3 and 18 and is returned, while "3.24" gives null. "2"
		// counts as minor 0 and is returned.
		String[] parts = version.trim().split("\\.");
		try {
			int major = Integer.parseInt(parts[0]);
			int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			return major < 3 || major == 3 && minor < 20 ? version : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
