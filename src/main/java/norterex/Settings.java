package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The user's settings, one instance kept in settings.properties in the settings directory and
 * written on every change.
 */
public final class Settings {
  /**
   * The built-in defaults: no values, read from or saved to no file.
   */
  public static final Settings DEFAULT = new Settings(null);

  /**
   * Created once, in getInstance, under the class lock.
   */
  private static Settings instance;

  private final Path file;
  private final Properties values = new Properties();

  private Settings(@Nullable Path file) {
    this.file = file;
    // A missing file leaves values empty; after a read failure, values hold only what was loaded
    // before it, and the failure is only logged.
    if (file != null && Files.isRegularFile(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        values.load(in);
      }
      catch (IOException e) {
        LogFactory.getLog("norterex.settings").warn("Can't read " + file + ": " + e.getMessage());
      }
    }
  }

  @NotNull
  public static synchronized Settings getInstance() {
    if (instance == null) {
      // The file is read once; later outside edits to it are not picked up by this instance.
      instance = new Settings(getDirectory().resolve("settings.properties"));
    }
    return instance;
  }

  /**
   * The folder .norterex in the user's home, or the one that the system property
   * norterex.settingsDir names.
   */
  @NotNull
  public static Path getDirectory() {
    String dir = System.getProperty("norterex.settingsDir");
    // The system property is read on each call, so changing it after getInstance affects later
    // callers of getDirectory, not the loaded instance.
    return dir != null ? Paths.get(dir) : Paths.get(System.getProperty("user.home"), ".norterex");
  }

  @Nullable
  public synchronized String getString(@NotNull String key) {
    return values.getProperty(key);
  }

  /**
   * A null value removes the key.
   */
  public synchronized void setString(@NotNull String key, @Nullable String value) {
    if (value == null) {
      values.remove(key);
    }
    else {
      values.setProperty(key, value);
    }
    // The whole file is rewritten on every change; this runs under the instance lock, so two
    // writes never interleave.
    save();
  }

  public boolean getBoolean(@NotNull String key, boolean def) {
    String value = getString(key);
    // Any stored text other than "true", in any case, reads as false.
    return value != null ? Boolean.parseBoolean(value) : def;
  }

  public void setBoolean(@NotNull String key, boolean value) {
    setString(key, String.valueOf(value));
  }

  public boolean isRegistered() {
    return getBoolean("registered", false);
  }

  /**
   * The time of the first call, stored then.
   */
  @NotNull
  public synchronized Date getInstallDate() {
    String value = getString("installDate");
    if (value == null) {
      // Stored at the first call so later calls give the same time; DEFAULT keeps it in memory
      // only, since it has no file.
      value = String.valueOf(Clock.now());
      setString("installDate", value);
    }
    // A stored value that is not a whole number makes parseLong throw NumberFormatException.
    return new Date(Long.parseLong(value));
  }

  private void save() {
    if (file == null) {
      return;
    }
    try {
      // The settings directory may not exist yet at the first save.
      Files.createDirectories(file.getParent());
      try (OutputStream out = Files.newOutputStream(file)) {
        values.store(out, null);
      }
    }
    catch (IOException e) {
      // Write failures are logged, not thrown; the change stays in memory.
      LogFactory.getLog("norterex.settings").error("Can't write " + file, e);
    }
  }
}
