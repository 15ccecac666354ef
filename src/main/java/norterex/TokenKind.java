/*
 * Token kinds: ordinary text, whitespace runs and line endings.
 */
package norterex;

enum TokenKind {
  normal, whitespace, eol
}
