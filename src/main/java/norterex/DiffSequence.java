/*
 * Tokenizes both sides of a block, gives each distinct token text an id shared by the two sides,
 * and maps each diffed element back to its token. Elements are all tokens, or only the
 * non-whitespace ones when whitespaceHandling is set. graph() and rightElements() turn those
 * elements into arrays of keys, while oracle() works on the raw token ids.
 */
package norterex;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both sides of a changed block as tokens and as the elements that are diffed: every token, or
 * with whitespaceHandling the tokens other than whitespace. Equal tokens have equal ids.
 */
final class DiffSequence {
  /**
   * The canonical key of every whitespace element; token ids start at 1, so 0 never collides with
   * one.
   */
  private static final int WHITESPACE = 0;
  private final TokenSide leftTokens;
  private final TokenSide rightTokens;
  private final int[] leftIds;
  private final int[] rightIds;
  // The token of each element, then the token count for the place after the last element.
  private final int[] leftTokenOf;
  private final int[] rightTokenOf;

  DiffSequence(List leftLines, List rightLines, boolean whitespaceHandling) {
    leftTokens = new TokenSide(leftLines);
    rightTokens = new TokenSide(rightLines);
    // One map is shared by both calls, so the same text gets the same id on the left and on the
    // right.
    Map ids = new HashMap();
    leftIds = ids(leftTokens, ids);
    rightIds = ids(rightTokens, ids);
    leftTokenOf = elements(leftTokens, whitespaceHandling);
    rightTokenOf = elements(rightTokens, whitespaceHandling);
  }

  private static int[] ids(TokenSide side, Map ids) {
    int[] result = new int[side.tokenCount()];
    for (int token = 0; token < result.length; token++) {
      String text = side.text().substring(side.startOf(token), side.endOf(token));
      Integer id = (Integer) ids.get(text);
      if (id == null) {
        // New ids count up from 1 in order of first appearance: the texts a, b, a get the ids 1,
        // 2, 1.
        id = ids.size() + 1;
        ids.put(text, id);
      }
      result[token] = id;
    }
    return result;
  }

  private static int[] elements(TokenSide side, boolean whitespaceHandling) {
    // Sized for every token plus the end entry; the copy below trims it to the elements actually
    // kept.
    int[] tokens = new int[side.tokenCount() + 1];
    int count = 0;
    for (int token = 0; token < side.tokenCount(); token++) {
      if (!whitespaceHandling || !isWhitespaceToken(side, token)) {
        tokens[count++] = token;
      }
    }
    // The end entry is the token count: the tokens x, space, y with whitespaceHandling give [0, 2,
    // 3], and leftTokenOf(2) is 3.
    tokens[count] = side.tokenCount();
    return Arrays.copyOf(tokens, count + 1);
  }

  private static boolean isWhitespaceToken(TokenSide side, int token) {
    return Whitespace.isWhitespace(side.text(), side.startOf(token), side.endOf(token));
  }

  static boolean isEolChar(char ch) {
    return CharClasses.isLineEnding(ch);
  }

  static boolean isEolToken(String text, int start, int end) {
    // Matches a single line-ending character or the two-character "\r\n"; && binds tighter than
    // ||, so these are two separate cases.
    return end - start == 1 && isEolChar(text.charAt(start)) || end - start == 2 && text.startsWith("\r\n", start);
  }

  TokenSide leftTokens() {
    return leftTokens;
  }

  TokenSide rightTokens() {
    return rightTokens;
  }

  int leftElementCount() {
    // Leaves out the end entry.
    return leftTokenOf.length - 1;
  }

  int rightElementCount() {
    return rightTokenOf.length - 1;
  }

  /**
   * The token of an element; the token count for the element count.
   */
  int leftTokenOf(int element) {
    return leftTokenOf[element];
  }

  int rightTokenOf(int element) {
    return rightTokenOf[element];
  }

  int leftElement(int token) {
    return leftIds[token];
  }

  int rightElement(int token) {
    return rightIds[token];
  }

  int[] rightElements() {
    return keys(rightTokens, rightIds, rightTokenOf, false);
  }

  /**
   * The elements' ids; canonically all whitespace tokens are equal.
   */
  DiffGraph graph() {
    // Raw keys of both sides come first, then the canonical keys.
    return new DiffGraph(keys(leftTokens, leftIds, leftTokenOf, false), keys(rightTokens, rightIds, rightTokenOf, false),
      keys(leftTokens, leftIds, leftTokenOf, true), keys(rightTokens, rightIds, rightTokenOf, true));
  }

  private static int[] keys(TokenSide side, int[] ids, int[] tokenOf, boolean canonical) {
    // The end entry is left out, so there is one key per element; with canonical, every whitespace
    // element gets 0 and any other keeps its token id.
    int[] keys = new int[tokenOf.length - 1];
    for (int element = 0; element < keys.length; element++) {
      int token = tokenOf[element];
      keys[element] = canonical && isWhitespaceToken(side, token) ? WHITESPACE : ids[token];
    }
    return keys;
  }

  ChangeOracle oracle() {
    return new ChangeOracle(leftIds, rightIds);
  }
}
