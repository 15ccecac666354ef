package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What the user interface shares: the progress listener that dialogs are given.
 */
public final class UiServices {
  private static final UiServices INSTANCE = new UiServices();

  /**
   * One listener for the program; every getProgressListener call returns this one, with
   * ProgressListener's defaults.
   */
  private final ProgressListener progressListener = new ProgressListener() {
  };

  private UiServices() {
  }

  @NotNull
  public static UiServices getInstance() {
    return INSTANCE;
  }

  @NotNull
  public ProgressListener getProgressListener() {
    return progressListener;
  }
}
