package norterex;

final class LineEndingDetector {
  private LineEndingDetector() {
  }

  /**
   * The ending of one line, NONE when it has none.
   */
  static LineEndingType detect(String line) {
    // CRLF is tested first, because a CRLF line also ends with \n.
    if (line.endsWith("\r\n")) {
      return LineEndingType.CRLF;
    }
    if (line.endsWith("\n")) {
      return LineEndingType.LF;
    }
    return line.endsWith("\r") ? LineEndingType.CR : LineEndingType.NONE;
  }
}
