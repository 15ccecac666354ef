package norterex;

import java.net.URISyntaxException;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.transport.URIish;
import org.jetbrains.annotations.NotNull;

/**
 * A remote of the config as JGit reads it, with the key of its remote-tracking refs.
 */
public final class RemoteMapping extends org.eclipse.jgit.transport.RemoteConfig {
  RemoteMapping(@NotNull Config config, @NotNull String name) throws URISyntaxException {
    super(config, name);
  }

  @NotNull
  public StoreKey getKey() {
    // A new key on each call, built from the remote's name.
    return new StoreKey(getName());
  }

  /**
   * The first URL (remote.NAME.url).
   */
  @NotNull
  public URIish getUrl() {
    // Throws when the remote has no URL configured.
    return getURIs().get(0);
  }
}
