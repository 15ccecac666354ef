/*
 * Drives the program's start-up dialogs and pages through the Ui helpers, with settings kept in
 * one temporary directory for the whole class. It covers the crash reporting question, the old GTK
 * warning, the pages' browser links, which threads tasks run on, and
 * CrashReportingPage.shouldPrompt. Each test registers shell handlers, starts, then checks what
 * seen collected.
 */
package com.miratra.norterex;

import static norterex.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norterex.Browser;
import norterex.Build;
import norterex.ConnectionOptions;
import norterex.CrashSettings;
import norterex.Settings;

class NorteRexAppTest {
	/**
	 * Static so BeforeAll can point the settings there once. Every test shares it, so clear resets
	 * the keys after each test.
	 */
	@TempDir
	static Path dir;
	final Settings settings = Settings.getInstance();
	final CrashSettings crash = new CrashSettings(settings);
	/**
	 * Shell texts and launched URLs in the order they arrived; the assertions pick entries by
	 * index.
	 */
	final List<String> seen = new ArrayList<>();

	@BeforeAll
	static void settingsDir() {
		System.setProperty("norterex.settingsDir", dir.toString());
	}

	@AfterEach
	void clear() {
		for (String key : new String[] {"crashReporting.enabled", "crashReporting.previewRequired", "registered"})
			settings.setString(key, null);
		System.clearProperty("debug.gtkVersion");
		System.clearProperty("build.preview");
		round++;
	}

	void start() {
		new NorteRexApp(new String[0]).start();
		idle();
	}

	void see(String text, String button) {
		when(text, shell -> {
			seen.add(texts(shell));
			// A null button closes the shell outright instead of pressing anything.
			if (button == null) shell.dispose();
			else press(shell, button);
		});
	}

	@Test
	void firstStartAsksForCrashReportingOnce() {
		// Exit leaves no choice stored; OK stores one with reporting on. The crash handlers add
		// nothing to seen, so index 2 holds the third start's pages.
		see("Crash Reporting", "Exit");
		start();
		assertTrue(seen.get(0).contains("Send 'crash footprints'") && seen.get(0).contains("A crash footprint tells"));
		assertFalse(crash.isChosen());
		when("Crash Reporting", shell -> press(shell, "OK"));
		see("Review Sites", null);
		start();
		assertTrue(crash.isChosen() && crash.isEnabled());
		when("Crash Reporting", shell -> press(shell, "Exit"));
		see("Review Sites", null);
		start();
		assertTrue(seen.get(2).startsWith("NorteRex\nTwitter"));
	}

	@Test
	void oldGtkAsksWhetherToContinue() {
		crash.setEnabled(true);
		// Fakes an old GTK version. Exit ends the first start before the pages, leaving one entry;
		// Continue reaches them, now with a GTK Version entry.
		System.setProperty("debug.gtkVersion", "3.18.9");
		see("Incompatible GTK3 Version", "Exit");
		see("Review Sites", null);
		start();
		assertEquals(1, seen.size());
		assertTrue(seen.get(0).contains("Your installed GTK version is 3.18.9 which is not supported"));
		when("Incompatible GTK3 Version", shell -> press(shell, "Continue"));
		start();
		assertTrue(seen.get(1).contains("GTK Version\nTwitter\nReview Sites\n\nFollowing GTK3 version was detected: 3.18.9."));
	}

	@Test
	void pagesOpenTheBrowserAndTakeTheirActions() {
		crash.setEnabled(true);
		boolean[] works = {false};
		// Records each URL and reports launch success from works. It starts false, so index 1
		// shows no check mark after the failed click, and index 3 shows the ✓ after the click that
		// worked.
		Browser.launcher = url -> seen.add(url) && works[0];
		when("Review Sites", shell -> {
			clickLink(shell, "Follow on Twitter");
			seen.add(texts(shell));
			works[0] = true;
			clickLink(shell, "Follow on Twitter");
			seen.add(texts(shell));
			press(shell, "Next");
			clickLink(shell, "slant.co");
			clickLink(shell, "alternativeto.net");
			press(shell, "Close");
			seen.add(texts(shell));
			shell.dispose();
		});
		start();
		assertTrue(seen.get(0).startsWith("https://twitter.com/"), seen.get(0));
		assertTrue(seen.get(1).startsWith("NorteRex\nTwitter\n"));
		assertTrue(seen.get(3).startsWith("NorteRex\n\u2713 Twitter\n"));
		assertEquals("https://www.slant.co/topics/242/~best-graphical-git-clients-for-linux", seen.get(4));
		assertEquals("https://alternativeto.net/software/norterex/about/", seen.get(5));
		assertTrue(seen.get(6).startsWith("NorteRex\nReview Sites\n"));
	}

	@Test
	void tasksRunOnTheirThreads() throws InterruptedException {
		NorteRexApp app = new NorteRexApp(new String[0]);
		Thread[] ran = new Thread[3];
		// runInBackground returns the started thread, named after its first argument, so join
		// waits for it. runOnDisplay only queues the action, which idle then runs on this, the
		// display's, thread.
		app.runInBackground("action", new Action("action", () -> ran[0] = Thread.currentThread())).join();
		app.runInBackground("callback", () -> ran[1] = Thread.currentThread()).join();
		app.runOnDisplay(new Action("display", () -> ran[2] = Thread.currentThread()));
		assertNull(ran[2]);
		idle();
		assertEquals("action", ran[0].getName());
		assertEquals("callback", ran[1].getName());
		assertSame(Thread.currentThread(), ran[2]);
	}

	boolean shouldPrompt(ConnectionOptions options) {
		return CrashReportingPage.shouldPrompt(crash, new Build(), options);
	}

	@Test
	void shouldPromptSkipsTheDialogWhenNothingIsToAsk() {
		ConnectionOptions options = new ConnectionOptions();
		settings.setBoolean("registered", true);
		crash.setPreviewRequired(true);
		// Both settings combinations return true with no dialog handler registered, and options
		// stays unset.
		assertTrue(shouldPrompt(options));
		settings.setBoolean("registered", false);
		crash.setEnabled(false);
		assertTrue(shouldPrompt(options));
		assertFalse(options.isSet());
	}

	@Test
	void onlyPreviewBuildsRequireFootprints() {
		settings.setBoolean("registered", true);
		ConnectionOptions options = new ConnectionOptions();
		when("Crash Reporting", shell -> {
			// On a regular build, unticking footprints shows no requirement, and OK leaves
			// reporting chosen but off. On a preview build the same untick shows the requirement
			// and disables OK, seen as the appended false. Ticking again enables OK, which sets
			// options and turns on reporting and the preview requirement.
			press(shell, "Send 'crash footprints'");
			seen.add(texts(shell) + control(shell, Button.class, "OK").isEnabled());
			press(shell, "OK");
		});
		assertTrue(shouldPrompt(options));
		assertTrue(!seen.remove(0).contains("required") && crash.isChosen() && !crash.isEnabled() && !crash.isPreviewRequired());
		System.setProperty("build.preview", "true");
		when("Crash Reporting", shell -> {
			press(shell, "Send 'crash footprints'");
			seen.add(texts(shell) + control(shell, Button.class, "OK").isEnabled());
			press(shell, "Send 'crash footprints'");
			seen.add(texts(shell) + control(shell, Button.class, "OK").isEnabled());
			press(shell, "OK");
		});
		assertTrue(shouldPrompt(options));
		assertTrue(seen.get(0).contains("is required for preview builds") && seen.get(0).endsWith("false"));
		assertTrue(!seen.get(1).contains("required") && seen.get(1).endsWith("true"));
		assertTrue(options.isSet() && crash.isPreviewRequired() && crash.isEnabled());
	}

	@Test
	void uncheckedFootprintsDisableReporting() {
		when("Crash Reporting", shell -> {
			// One press unticks footprints, so OK stores the choice with reporting off.
			press(shell, "Send 'crash footprints'");
			press(shell, "OK");
		});
		assertTrue(shouldPrompt(new ConnectionOptions()));
		assertTrue(crash.isChosen());
		assertFalse(crash.isEnabled() || crash.isPreviewRequired());
	}
}
