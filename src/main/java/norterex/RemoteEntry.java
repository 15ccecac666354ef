package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A remote of the repository config (remote.NAME) that has a URL.
 */
public final class RemoteEntry implements RemoteNode, RemoteRef {
  private final String name;
  private final HttpUrl url;
  /**
   * The spec lists are kept as passed, not copied.
   */
  private final List fetchSpecs;
  private final List pushSpecs;
  private final boolean mirror;
  private final String id;

  public RemoteEntry(@NotNull String name, @NotNull HttpUrl url, @Nullable HttpUrl pushUrl, @NotNull List fetchSpecs, @NotNull List pushSpecs, boolean mirror, @Nullable String id) {
    this.name = name;
    this.url = url;
    this.fetchSpecs = fetchSpecs;
    this.pushSpecs = pushSpecs;
    this.mirror = mirror;
    this.id = id;
  }

  @Override
  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public HttpUrl getUrl() {
    return url;
  }

  /**
   * The RefSpecs of remote.NAME.fetch.
   */
  @NotNull
  public List getFetchSpecs() {
    return fetchSpecs;
  }

  /**
   * The RefSpecs of remote.NAME.push.
   */
  @NotNull
  public List getPushSpecs() {
    return pushSpecs;
  }

  /**
   * Whether links should lead to this remote's repository rather than to others': true for
   * origin, the remote that a clone makes.
   */
  public boolean isPreferred() {
    // Exact, case-sensitive match on "origin"; a remote of any other name is never preferred.
    return "origin".equals(name);
  }

  public boolean isMirror() {
    return mirror;
  }

  @Nullable
  public String getId() {
    return id;
  }

  /**
   * The name that the URL suggests: "repo" for https://host/team/repo.git.
   */
  @NotNull
  public String getUrlName() {
    return url.getHumanishName();
  }
}
