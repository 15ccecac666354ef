package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The fixed addresses of a hosting service.
 */
public class HostingDefaults
{
  private final String apiUrl;
  private final String webUrl;
  private final String tokenUrl;
  private final String scopes;

  /**
   * @param tokenUrl where a user makes an access token
   * @param scopes   what the token has to allow, if the service asks
   */
  public HostingDefaults( @NotNull String apiUrl, @NotNull String webUrl, @NotNull String tokenUrl, @Nullable String scopes )
  {
    // These are stored as given. Callers must pass API and web URLs that already end with "/".
    this.apiUrl = apiUrl;
    this.webUrl = webUrl;
    this.tokenUrl = tokenUrl;
    this.scopes = scopes;
  }

  /**
   * The base URL of the REST API, ending with "/".
   */
  @NotNull
  public String getApiUrl()
  {
    return apiUrl;
  }

  /**
   * The base URL of the web pages, ending with "/".
   */
  @NotNull
  public String getWebUrl()
  {
    return webUrl;
  }

  @NotNull
  public String getTokenUrl()
  {
    return tokenUrl;
  }

  @Nullable
  public String getScopes()
  {
    // Null when the service asks for no scopes. The failure message of a refresh then leaves them
    // out.
    return scopes;
  }
}
