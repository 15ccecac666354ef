package norterex;

import java.util.Date;
import java.util.GregorianCalendar;

import org.jetbrains.annotations.NotNull;

public final class DateUtils {
  private DateUtils() {
  }

  /**
   * The start of the day in the local time zone; month 1 is January.
   */
  @NotNull
  public static Date create(int year, int month, int day) {
    // Calendar months start at 0, so May (5) becomes 4. Out-of-range days roll over, e.g. 31 April
    // gives 1 May.
    return new GregorianCalendar(year, month - 1, day).getTime();
  }
}
