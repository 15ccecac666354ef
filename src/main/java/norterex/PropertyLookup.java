package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Program properties: a value comes from the system property of its key or of an alternate key,
 * else from the properties file loaded from the settings directory, else the default.
 */
public class PropertyLookup {
  /**
   * Shared by all threads; load's swap and every read lock on it.
   */
  private static final Properties loaded = new Properties();

  PropertyLookup() {
  }

  /**
   * Loads NAME.properties from the settings directory in place of what was loaded before; a
   * missing file gives no values.
   */
  public static void load(@NotNull String name) {
    Path file = Settings.getDirectory().resolve(name + ".properties");
    // Read into a fresh object first, so a failed read leaves the earlier values in place.
    Properties properties = new Properties();
    try {
      if (Files.isRegularFile(file)) {
        try (InputStream in = Files.newInputStream(file)) {
          properties.load(in);
        }
      }
      // Clear and fill under one lock, so a reader never sees the old values half gone.
      synchronized (loaded) {
        loaded.clear();
        loaded.putAll(properties);
      }
    }
    catch (IOException e) {
      LogFactory.getLog("norterex.properties").warn("Can't read " + file + ": " + e.getMessage());
    }
  }

  @Nullable
  public static String getString(@NotNull String key, @Nullable String def, @NotNull String... alternates) {
    // System properties win over the file for every name, the key before its alternates: with key
    // a and alternate b, -Db=1 beats a=2 in the file.
    for (String name : names(key, alternates)) {
      String value = System.getProperty(name);
      if (value != null) {
        return value;
      }
    }
    synchronized (loaded) {
      for (String name : names(key, alternates)) {
        String value = loaded.getProperty(name);
        if (value != null) {
          return value;
        }
      }
    }
    // Also when a name is set nowhere.
    return def;
  }

  @Nullable
  public static String get(@NotNull String key, @Nullable String def) {
    return getString(key, def);
  }

  public static boolean getBoolean(@NotNull String key, boolean def, @NotNull String... alternates) {
    String value = getString(key, null, alternates);
    // parseBoolean gives true only for "true" in any case; other text, such as "yes", gives false,
    // not def.
    return value != null ? Boolean.parseBoolean(value.trim()) : def;
  }

  /**
   * Reads the system property alone.
   */
  public static boolean readBoolean(@NotNull String key, boolean def) {
    String value = System.getProperty(key);
    return value != null ? Boolean.parseBoolean(value.trim()) : def;
  }

  /**
   * A value that is not a number gives the default; any other is kept within min and max.
   */
  public static int getInt(@NotNull String key, int min, int max, int def, @NotNull String... alternates) {
    String value = getString(key, null, alternates);
    if (value == null) {
      return def;
    }
    try {
      // Clamped: with min 1 and max 10, "25" gives 10 and "-3" gives 1.
      return Math.max(min, Math.min(max, Integer.parseInt(value.trim())));
    }
    catch (NumberFormatException e) {
      // Also for a number beyond int's range, such as 3000000000.
      return def;
    }
  }

  private static String[] names(String key, String[] alternates) {
    // The key first, then the alternates in the given order.
    String[] names = new String[alternates.length + 1];
    names[0] = key;
    System.arraycopy(alternates, 0, names, 1, alternates.length);
    return names;
  }
}
