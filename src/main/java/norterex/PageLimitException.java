/*
 * IOException signalling that a page limit was reached, with a fixed message.
 */
package norterex;

import java.io.IOException;

public class PageLimitException extends IOException {
  public PageLimitException() {
    super("Page limit reached");
  }
}
