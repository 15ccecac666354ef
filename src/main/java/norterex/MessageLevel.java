package norterex;

import org.eclipse.swt.SWT;

/**
 * How important a page's message is; the page shows the level's system icon.
 */
public enum MessageLevel {
  INFO(SWT.ICON_INFORMATION), WARNING(SWT.ICON_WARNING);

  final int image;

  MessageLevel(int image) {
    this.image = image;
  }
}
