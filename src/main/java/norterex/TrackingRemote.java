package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A remote as the ref store knows it: the key of its remote-tracking refs and its URL.
 */
public final class TrackingRemote implements RemoteNode {
  private final StoreKey refKey;
  private final HttpUrl url;
  private final RemoteName remote;

  public TrackingRemote(@NotNull StoreKey refKey, @NotNull HttpUrl url, @NotNull RemoteName remote) {
    this.refKey = refKey;
    this.url = url;
    this.remote = remote;
  }

  @NotNull
  public String getName() {
    // The name comes from the remote name, not from the URL or ref key.
    return remote.getName();
  }

  @NotNull
  public HttpUrl getUrl() {
    return url;
  }

  @NotNull
  public StoreKey getRefKey() {
    return refKey;
  }
}
