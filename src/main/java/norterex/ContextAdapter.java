package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A Context handed to OpenRepo.
 */
public final class ContextAdapter extends Context {
  public ContextAdapter(@NotNull Context context) {
    // Only the settings are taken over. Other state of a subclass is not.
    super(context.getSettings());
  }
}
