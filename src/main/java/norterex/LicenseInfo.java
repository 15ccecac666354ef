package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A licence as the licence server judged it: valid unless the server refused it or could not be
 * asked, which the error tells.
 */
public final class LicenseInfo {
  private final String error;
  private final boolean paid;
  private final int daysLeft;

  LicenseInfo(@Nullable String error, boolean paid, int daysLeft) {
    this.error = error;
    this.paid = paid;
    this.daysLeft = daysLeft;
  }

  /**
   * Valid means only that there is no error. A valid licence may still be unpaid with 0 days left.
   */
  public boolean isValid() {
    return error == null;
  }

  public boolean isPaid() {
    return paid;
  }

  @Nullable
  public String getError() {
    return error;
  }

  public int getDaysLeft() {
    return daysLeft;
  }

  @Override
  public String toString() {
    return "LicenseInfo[error=" + error + ", paid=" + paid + ", daysLeft=" + daysLeft + "]";
  }
}
