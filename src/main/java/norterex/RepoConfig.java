package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.jetbrains.annotations.NotNull;

/**
 * The config file of a repository (over the global one), with the branch tracking settings.
 */
public final class RepoConfig extends GitConfigFile {
  RepoConfig(@NotNull FileBasedConfig config) {
    super(config);
  }

  /**
   * The remotes of the config.
   */
  @NotNull
  public static List getRemoteIds(@NotNull ConfigReader config) {
    List<RemoteIdEntry> result = new ArrayList<>();
    for (String name : config.getSubsections("remote")) {
      result.add(new RemoteIdEntry(name));
    }
    return result;
  }

  /**
   * Removes the branch's upstream (branch.NAME.remote and merge) and saves.
   */
  public void clear(@NotNull RefName branch) {
    unset("branch", branch.getName(), "remote");
    unset("branch", branch.getName(), "merge");
    // Both keys are unset before the single save.
    save();
  }

  /**
   * Sets target as the branch's upstream, as git branch --set-upstream-to does, and saves: a local
   * target with remote ".", a remote-tracking one with the remote and server branch that a fetch
   * spec maps to it; for any other target only warns.
   */
  public void set(@NotNull RefName branch, @NotNull RefName target, @NotNull Messages messages) {
    String remote = target.isLocal() ? "." : null;
    RefName merge = target.isLocal() ? target : null;
    for (String name : getSubsections("remote")) {
      for (String spec : getStrings("remote", name, "fetch")) {
        // Once merge is set, later specs are skipped, so the first mapping wins; a local target
        // skips them all.
        RefName serverRef = merge == null ? RefSpec.parse(spec).mapToLocal(target) : null;
        if (serverRef != null) {
          remote = name;
          merge = serverRef;
        }
      }
    }
    if (merge == null) {
      // Nothing is written or saved in this case.
      messages.warn("Could not configure tracking, as '" + target.getShortName() + "' is no branch of a remote.");
      return;
    }
    setString("branch", branch.getName(), "remote", remote);
    setString("branch", branch.getName(), "merge", merge.getFullName());
    save();
  }
}
