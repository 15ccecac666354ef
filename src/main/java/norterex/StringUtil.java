/*
 * Maps null and the empty string to null, and returns any other string unchanged.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public final class StringUtil {
  private StringUtil() {
  }

  @Nullable
  public static String nullIfEmpty(@Nullable String s) {
    return StringUtils.isEmpty(s) ? null : s;
  }
}
