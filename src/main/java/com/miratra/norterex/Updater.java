package com.miratra.norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;

import norterex.Settings;

/**
 * Applies a downloaded update to an installation: a directory with a lib directory (the program's
 * jars, on its class path as lib/*). The archive is read whole before any file is written, so a
 * missing or broken archive leaves the installation as it was.
 */
final class Updater {

	private final Settings settings;

	Updater(@NotNull Settings settings) {
		this.settings = settings;
	}

	/**
	 * Arguments: the update archive (zip) and the installation directory. A failure ends the program
	 * with a message and exit code 1.
	 */
	void run(@NotNull String[] args) {
		// fail exits the JVM, so nothing below runs with a wrong argument count or without a lib
		// directory.
		if (args.length != 2) {
			fail("Usage: NorteRexUpdater UPDATE.zip INSTALLATION-DIRECTORY");
		}
		Path archive = Paths.get(args[0]);
		// Made absolute and normalized so that the startsWith test below compares paths of the
		// same form.
		Path dir = Paths.get(args[1]).toAbsolutePath().normalize();
		if (!Files.isDirectory(dir.resolve("lib"))) {
			fail(dir + " is not an installation: it has no lib directory");
		}
		// The map keeps archive order for writing. A duplicate entry name keeps its first place
		// but takes the later entry's bytes.
		Map<Path, byte[]> files = new LinkedHashMap<>();
		try (ZipFile zip = new ZipFile(archive.toFile())) {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = entries.nextElement();
				// A name such as "../x" normalizes to a path outside dir, and the whole update
				// then stops before any file is written.
				Path file = dir.resolve(entry.getName()).normalize();
				if (!file.startsWith(dir)) {
					throw new IOException(entry.getName() + " lies outside the installation");
				}
				if (!entry.isDirectory()) {
					files.put(file, zip.getInputStream(entry).readAllBytes());
				}
			}
			// An archive holding only directories is refused too.
			if (files.isEmpty()) {
				throw new IOException("it holds no files");
			}
		} catch (IOException e) {
			fail("Can't read the update " + archive + ": " + e);
		}
		// A write failure partway leaves the files already written in place.
		try {
			for (Map.Entry<Path, byte[]> file : files.entrySet()) {
				Files.createDirectories(file.getKey().getParent());
				Files.write(file.getKey(), file.getValue());
			}
		} catch (IOException e) {
			fail("Can't update " + dir + ": " + e.getMessage());
		}
		// Recorded only after every file was written.
		settings.setString("update.applied", archive.getFileName().toString());
		System.out.println("Updated " + dir + " with " + files.size() + " files of " + archive);
	}

	private static void fail(String message) {
		System.err.println(message);
		System.exit(1);
	}
}
