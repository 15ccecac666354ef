package norterex;

import org.eclipse.swt.SWT;

/**
 * The icon of a message dialog, one of SWT's system images.
 */
public enum MessageIcon {
  ERROR(SWT.ICON_ERROR),
  QUESTION(SWT.ICON_QUESTION),
  INFO(SWT.ICON_INFORMATION);

  final int image;

  MessageIcon(int image) {
    this.image = image;
  }
}
