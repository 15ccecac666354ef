/*
 * Character tests; carriage return and line feed count as line endings.
 */
package norterex;

final class CharClasses {
  private CharClasses() {
  }

  static boolean isLineEnding(char ch) {
    return ch == '\r' || ch == '\n';
  }
}
