package norterex;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.jetbrains.annotations.NotNull;

/**
 * Asks the licence server, whose URL the property license.serverUrl gives (there is no default).
 */
public final class LicenseValidator {
  /**
   * Read once per instance, so a later change of the property is not seen by this validator.
   */
  private final String serverUrl = PropertyLookup.getString("license.serverUrl", null);

  /**
   * Whether the server accepts the licence state; a refusal or no answer is false.
   */
  public static boolean isAccepted(@NotNull LicenseValidator validator, @NotNull LicenseState state) {
    try {
      validator.ask("check", "commercial=" + state.isCommercial() + "\nevaluation=" + state.isEvaluation() + "\n");
      // Only acceptance matters here; the answer's body is ignored.
      return true;
    }
    catch (IOException e) {
      // Logged at debug level only, so a refusal leaves no trace at default levels.
      LogFactory.getLog("norterex.cmode").debug(e.getMessage());
      return false;
    }
  }

  /**
   * Posts the body to the server's path and returns its answer; any answer but 200 throws with
   * the server's text, and so does no answer.
   */
  @NotNull
  String ask(@NotNull String path, @NotNull String body) throws IOException {
    if (serverUrl == null) {
      throw new IOException("no licence server (license.serverUrl)");
    }
    HttpResponse<String> response;
    try {
      // A new client per request, with 10 seconds to connect and 30 for the whole request.
      HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
      response = client.send(HttpRequest.newBuilder(URI.create(serverUrl + "/" + path)).timeout(Duration.ofSeconds(30))
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
    catch (IOException | InterruptedException | IllegalArgumentException e) {
      // A malformed serverUrl, which makes URI.create throw IllegalArgumentException, is reported
      // as no answer too.
      throw new IOException("no answer from the licence server (" + e + ")", e);
    }
    if (response.statusCode() != 200) {
      // The server's text becomes the message, and LicenseLoader keeps it as the licence's error.
      throw new IOException(response.body());
    }
    return response.body();
  }
}
