package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The fixed addresses of a hosting service.
 */
public class HostingDefaults
{
  private final String apiUrl;

  public HostingDefaults( @NotNull String apiUrl )
  {
    this.apiUrl = apiUrl;
  }

  /**
   * The base URL of the REST API, ending with "/".
   */
  @NotNull
  public String getApiUrl()
  {
    return apiUrl;
  }
}
