package norterex;

/**
 * Told which option closed a nag: 2 is Continue, 0 any other way of closing it.
 */
public interface NagListener {
  /**
   * A listener that ignores the option, for nags whose outcome no one needs.
   */
  NagListener NONE = option -> {
  };

  void handleOption(int option);
}
