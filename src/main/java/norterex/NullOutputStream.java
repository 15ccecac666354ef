package norterex;

import java.io.OutputStream;

public final class NullOutputStream {
  public static final OutputStream INSTANCE = OutputStream.nullOutputStream();

  private NullOutputStream() {
  }
}
