package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.SimpleFormatter;

import org.jetbrains.annotations.NotNull;

/**
 * A command-line program that asks the running NorteRex to do something. It finds NorteRex's
 * command server, and the ids that NorteRex hands it, in the environment variable of each id's
 * name when NorteRex started it, else in the file of ids in the settings directory.
 */
public abstract class CommandMain {
  /**
   * Name of both the environment variable and the key in the file of ids.
   */
  public static final String SERVER_ID = "norterex_server_id";

  protected CommandMain() {
  }

  @NotNull
  public static Path getIdFile() {
    return Settings.getDirectory().resolve("commands.properties");
  }

  /**
   * The port of NorteRex's command server on the loopback address; 0 when NorteRex never ran.
   */
  public static int getServerId() {
    return (int)readId(SERVER_ID);
  }

  /**
   * The id of the name; 0 when none was set or it is not a number.
   */
  public static long readId(@NotNull String name) {
    String value = System.getenv(name);
    // The environment variable wins. The file is read only when the variable is unset, so a set
    // but empty variable gives 0 without looking at the file.
    if (value == null && Files.isRegularFile(getIdFile())) {
      Properties ids = new Properties();
      try (InputStream in = Files.newInputStream(getIdFile())) {
        ids.load(in);
      }
      catch (IOException e) {
        LogFactory.getLog("norterex.command").warn("Can't read " + getIdFile() + ": " + e.getMessage());
      }
      value = ids.getProperty(name);
    }
    try {
      // Surrounding whitespace is ignored, so " 42 " gives 42. Anything that is not a whole number
      // gives 0.
      return value != null ? Long.parseLong(value.trim()) : 0;
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Names the program: its log goes to COMMAND.log in the settings directory rather than to the
   * terminal of the program that started it (Git).
   */
  public static void setCommand(@NotNull String command) {
    try {
      Files.createDirectories(Settings.getDirectory());
      // Opened in append mode, so each run adds to the same log.
      FileHandler file = new FileHandler(Settings.getDirectory().resolve(command + ".log").toString(), true);
      file.setFormatter(new SimpleFormatter());
      java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
      // The handler is made before the existing ones are removed. A failure to open it therefore
      // leaves logging as it was.
      for (Handler handler : root.getHandlers()) {
        root.removeHandler(handler);
      }
      root.addHandler(file);
    }
    catch (IOException e) {
      LogFactory.getLog("norterex.command").warn("Can't log to the settings directory: " + e.getMessage());
    }
  }
}
