package norterex;

import org.eclipse.swt.SWT;

/**
 * The icon of a notification, one of SWT's system images.
 */
public enum Icon {
  ERROR(SWT.ICON_ERROR);

  /**
   * The SWT constant of the system image, such as SWT.ICON_ERROR.
   */
  final int image;

  Icon(int image) {
    this.image = image;
  }
}
