/*
 * The ending of a single line; LineEnding converts it by name.
 */
package norterex;

enum LineEndingType {
  NONE, LF, CRLF, CR, MIXED
}
