/*
 * Gives the JVM's default locale, read anew on each call.
 */
package norterex;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class LocaleProvider {
  private LocaleProvider() {
  }

  @NotNull
  public static Locale getLocale() {
    return Locale.getDefault();
  }
}
