package norterex;

/**
 * How a scan session uses its repository.
 */
enum OpenMode {
  /**
   * The mode ModelHolders opens its session in to read HEAD.
   */
  READ
}
