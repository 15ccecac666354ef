package norterex;

/**
 * The running build.
 */
public final class Build {
  /**
   * Whether the build is a preview: the program property build.preview, false by default.
   */
  public boolean isPreview() {
    // Read on each call, so a change to the property shows on the next call.
    return PropertyLookup.getBoolean("build.preview", false);
  }
}
