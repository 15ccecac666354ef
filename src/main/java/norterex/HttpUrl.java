package norterex;

import java.net.URISyntaxException;

import org.eclipse.jgit.transport.URIish;
import org.jetbrains.annotations.NotNull;

/**
 * The URL of a remote repository, in any form that git takes (https, ssh, scp-like, local path).
 */
public final class HttpUrl extends URIish {
  /**
   * Instances come only from parse. A string git cannot read as a URL throws URISyntaxException.
   */
  private HttpUrl(@NotNull String url) throws URISyntaxException {
    super(url);
  }

  @NotNull
  public static HttpUrl parse(@NotNull String url) throws URISyntaxException {
    return new HttpUrl(url);
  }

  /**
   * The URL without its password.
   */
  @NotNull
  public String getDisplayName() {
    // URIish.toString leaves out the password, so this is fit to show.
    return toString();
  }
}
