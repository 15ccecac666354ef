/*
 * Starts the program's command-line entry points as separate JVMs through sh, with the test class
 * path and a temporary settings directory. Each test then checks exit codes, dialog texts and
 * files on disk. One test lets git run the interactive-rebase editor command, one calls the
 * command server directly, and one runs the updater on archives.
 */
package com.miratra.norterex;

import static norterex.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norterex.CommandMain;
import norterex.CrashSettings;
import norterex.RemoteCommands;
import norterex.Settings;

class CommandLineTest {
	@TempDir
	Path dir;

	// the program's command as the user gives it: java with the test class path and a settings directory
	String java(String main) {
		// Uses the running JVM's own executable, so each child runs the same Java as the test.
		return String.join(" ", ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
			"-Dnorterex.settingsDir=" + dir.resolve("settings"), "com.miratra.norterex." + main);
	}

	int run(Path in, String command, String... env) throws Exception {
		// sh -c lets commands chain with && and loop; inheritIO shows the child's output in the
		// test log.
		ProcessBuilder builder = new ProcessBuilder("sh", "-c", command).directory(in.toFile()).inheritIO();
		// Blanks the user's global git config so it cannot change what the git commands do.
		builder.environment().put("GIT_CONFIG_GLOBAL", "/dev/null");
		for (int i = 0; i < env.length; i += 2) builder.environment().put(env[i], env[i + 1]);
		return builder.start().waitFor();
	}

	@Test
	void interactiveRebaseAsksNorteRex() throws Exception {
		System.setProperty("norterex.settingsDir", dir.resolve("settings").toString());
		// With crash reporting on, start goes straight to the main window without asking about it
		// first.
		new CrashSettings(Settings.getInstance()).setEnabled(true);
		// Three commits of file f; the identity comes through -c because the global config is
		// blank.
		run(dir, "git init -q r && cd r && for i in 1 2 3; do echo $i > f && git add f && git -c user.name=T -c user.email=t@t commit -qm c$i; done");
		Path repo = dir.resolve("r");
		String rebase = "git -c user.name=T -c user.email=t@t rebase -i HEAD~2";
		int[] exits = new int[2];
		List<String> seen = new ArrayList<>();
		// The first dialog is accepted, so the first rebase exits 0. The next dialog is cancelled,
		// so git stops the second rebase with exit 1.
		when("Interactive Rebase", shell -> {
			seen.add(texts(shell));
			press(shell, "Rebase");
			when("Interactive Rebase", next -> press(next, "Cancel"));
		});
		// Both rebases run on another thread so the display thread stays free for their dialogs;
		// disposing the main window afterwards lets start return.
		when("Review Sites", main -> new Thread(() -> {
			try {
				exits[0] = run(repo, rebase, "GIT_SEQUENCE_EDITOR", java("SgRebaseInteractiveMain"));
				exits[1] = run(repo, rebase, "GIT_SEQUENCE_EDITOR", java("SgRebaseInteractiveMain"));
			} catch (Exception e) {
				exits[0] = -1;
			}
			DISPLAY.asyncExec(main::dispose);
		}).start());
		try {
			new NorteRexApp(new String[0]).start();
		} finally {
			Settings.getInstance().setString("crashReporting.enabled", null);
			round++;
		}
		assertArrayEquals(new int[] {0, 1}, exits);
		assertTrue(seen.get(0).matches("(?s).*\npick \\w+ c2\npick \\w+ c3\n.*"), seen.get(0));
		assertFalse(Files.exists(repo.resolve(".git/rebase-merge")));

		// the program's other exits: a wrong argument count, then NorteRex not running
		assertEquals(1, run(dir, java("SgRebaseInteractiveMain")));
		// Two arguments fail like none, with 1. Without the ID file the exit is 2, even with
		// norterex_server_id set to a non-number.
		assertEquals(1, run(dir, java("SgRebaseInteractiveMain") + " a b"));
		Files.delete(CommandMain.getIdFile());
		assertEquals(2, run(dir, java("SgRebaseInteractiveMain") + " todo"));
		assertEquals(2, run(dir, java("SgRebaseInteractiveMain") + " todo", "norterex_server_id", "abc"));
	}

	@Test
	void remoteCommandsAnswerFailures() throws Exception {
		System.setProperty("norterex.settingsDir", dir.toString());
		RemoteCommands.startServer(DISPLAY);
		int server = CommandMain.getServerId();
		// An unknown command is answered by one error line naming it and its empty arguments.
		assertEquals(List.of("error: unknown command status []"), RemoteCommands.send(server, "status", 1, true));
		assertTrue(RemoteCommands.send(server, "rebase-interactive", 1, true, "0", "/none").get(0).startsWith("error: "));
		assertThrows(IOException.class, () -> RemoteCommands.send(server, "status", 2, true));
		assertThrows(IOException.class, () -> RemoteCommands.send(0, "status", 1, true));
		// a long todo: the dialog fits a 1024 px screen
		Path todo = Files.writeString(dir.resolve("todo"), "pick 0 c\n".repeat(75));
		int[] height = {0};
		when("Interactive Rebase", shell -> {
			height[0] = shell.getSize().y;
			press(shell, "Cancel");
		});
		// Sent from another thread so this one reaches until while the dialog is open; the reply
		// is ignored.
		new Thread(() -> {
			try {
				RemoteCommands.send(server, "rebase-interactive", 1, false, "0", todo.toString());
			} catch (IOException e) {
			}
		}).start();
		until(() -> height[0] != 0);
		assertTrue(height[0] < 1024, "" + height[0]);
		ServerSocket gone = new ServerSocket(0);
		gone.close();
		assertThrows(IOException.class, () -> RemoteCommands.send(gone.getLocalPort(), "status", 1, true));
	}

	void zip(Path archive, String... files) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(archive))) {
			for (String file : files) {
				out.putNextEntry(new ZipEntry(file));
				out.write(("new " + file).getBytes());
			}
		}
	}

	@Test
	void updaterReplacesTheInstallationsFiles() throws Exception {
		Path install = Files.createDirectories(dir.resolve("install/lib"));
		Files.writeString(install.resolve("a.jar"), "old");
		Files.writeString(install.resolve("keep.jar"), "old");
		zip(dir.resolve("u.zip"), "lib/a.jar", "bin/b.sh");
		assertEquals(0, run(dir, java("NorteRexUpdater") + " u.zip install"));
		assertEquals("new lib/a.jar", Files.readString(install.resolve("a.jar")));
		assertEquals("new bin/b.sh", Files.readString(dir.resolve("install/bin/b.sh")));
		assertEquals("old", Files.readString(install.resolve("keep.jar")));
		assertTrue(Files.readString(dir.resolve("settings/settings.properties")).contains("update.applied=u.zip"));

		// a missing, a broken, an empty or an escaping archive, or no installation: nothing changes
		byte[] whole = Files.readAllBytes(dir.resolve("u.zip"));
		// Dropping the last 30 bytes cuts off the zip's end-of-central-directory record, which is
		// at least 22 bytes long.
		Files.write(dir.resolve("broken.zip"), java.util.Arrays.copyOf(whole, whole.length - 30));
		zip(dir.resolve("empty.zip"));
		zip(dir.resolve("out.zip"), "lib/a.jar", "../x");
		Files.writeString(install.resolve("a.jar"), "old");
		// Each of these exits 1: a missing archive, the cut one, the empty one, one with an entry
		// climbing out with .., the lib folder given as the installation, and no installation
		// argument.
		for (String args : new String[] {"none.zip install", "broken.zip install", "empty.zip install", "out.zip install", "u.zip install/lib", "u.zip"})
			assertEquals(1, run(dir, java("NorteRexUpdater") + " " + args), args);
		assertEquals("old", Files.readString(install.resolve("a.jar")));
		// Neither the climbing entry nor the install/lib run wrote anything.
		assertFalse(Files.exists(dir.resolve("x")) || Files.exists(install.resolve("lib")));
	}
}
