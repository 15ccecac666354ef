package norterex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The request for a non-commercial licence, made on the vendor's web page.
 */
public final class Registration {
  private static final String ID = "registration.id";

  private Registration() {
  }

  /**
   * Gives this installation a registration id, kept in the settings, that request URLs carry.
   */
  public static void prepare() {
    Settings settings = Settings.getInstance();
    // An id already stored is kept, so the installation keeps one id.
    if (settings.getString(ID) == null) {
      settings.setString(ID, UUID.randomUUID().toString());
    }
  }

  @NotNull
  public static String buildRequestUrl(@Nullable String userName, @Nullable String userEmail) {
    String id = Settings.getInstance().getString(ID);
    // Name and email are URL-encoded, and null gives an empty parameter; the id is added as
    // stored, or left out when none is stored.
    return "https://www.examplevendor.example/register?name=" + encode(userName) + "&email=" + encode(userEmail) + (id != null ? "&id=" + id : "");
  }

  @NotNull
  public static String encode(@Nullable String value) {
    return value != null ? URLEncoder.encode(value, StandardCharsets.UTF_8) : "";
  }
}
