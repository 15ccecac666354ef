package norterex;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public final class LicenseLoader {
  private LicenseLoader() {
  }

  /**
   * Reads the licence from the file "license" in the settings directory (throws when there is
   * none) and has the licence server check it. The server's answer to an accepted licence holds
   * the properties paid and daysLeft; a refusal, or no answer, gives a licence with that error.
   */
  @NotNull
  public static LicenseInfo load(@NotNull Platform platform) throws IOException {
    // A missing file throws here rather than giving an invalid licence. Its text is sent unchanged
    // as the request body.
    String licence = Files.readString(Settings.getDirectory().resolve("license"));
    String answer;
    try {
      answer = new LicenseValidator().ask("license?platform=" + platform, licence);
    }
    catch (IOException e) {
      // A refusal or an unreachable server is not thrown. The exception's message becomes the
      // licence's error, with no payment and no days.
      return new LicenseInfo(e.getMessage(), false, 0);
    }
    Properties properties = new Properties();
    properties.load(new StringReader(answer));
    // A missing paid reads as false and a missing daysLeft as 0. A daysLeft that is not a number
    // throws NumberFormatException.
    return new LicenseInfo(null, Boolean.parseBoolean(properties.getProperty("paid")), Integer.parseInt(properties.getProperty("daysLeft", "0")));
  }
}
