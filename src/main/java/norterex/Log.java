/*
 * Wraps a java.util.logging logger; other code reaches it through LogFactory.
 */
package norterex;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * A named log on java.util.logging: debug is FINE, warn is WARNING and error is SEVERE.
 */
public class Log {
  /**
   * Logger.getLogger returns the same logger for a name, so every Log with that name shares its
   * level and handlers.
   */
  private final Logger logger;

  Log(@NotNull String name) {
    this.logger = Logger.getLogger(name);
  }

  public boolean isDebugEnabled() {
    return logger.isLoggable(Level.FINE);
  }

  public void debug(Object message) {
    // The message is turned into a string even when FINE is off; the supplier overload avoids
    // that.
    logger.log(Level.FINE, String.valueOf(message));
  }

  public void debug(String message, Throwable e) {
    logger.log(Level.FINE, message, e);
  }

  public void debug(@NotNull Supplier<String> message) {
    // The supplier runs only if FINE is loggable.
    logger.log(Level.FINE, message);
  }

  public void info(String message) {
    logger.info(message);
  }

  public void warn(String message) {
    logger.warning(message);
  }

  public void error(Object message) {
    // A Throwable is logged with its own message and stack trace.
    if (message instanceof Throwable) {
      error(((Throwable)message).getMessage(), (Throwable)message);
    }
    else {
      // Any other object goes through String.valueOf, so null logs as "null".
      logger.severe(String.valueOf(message));
    }
  }

  public void error(String message, Throwable e) {
    logger.log(Level.SEVERE, message, e);
  }
}
