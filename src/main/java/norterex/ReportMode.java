package norterex;

/**
 * What the program reports, with the text that tells the user what such a report holds.
 */
public enum ReportMode {
  /**
   * This text is shown to the user word for word, so it must match what a report really holds.
   */
  bugReportsOnly("A crash footprint tells where an internal error occurred: the stack trace and the versions of the program, "
    + "Java and the operating system. It holds no names or contents of your files and repositories.");

  /**
   * Read directly by ReportWidgets as the label text.
   */
  final String description;

  ReportMode(String description) {
    this.description = description;
  }
}
