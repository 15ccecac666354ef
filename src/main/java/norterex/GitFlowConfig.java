/*
 * Holds one Git-Flow configuration in final fields (develop and master branch names, five
 * prefixes, a remote name and a per-branch base map) plus the static helpers that read, validate,
 * write and remove it in the gitflow section of a repository config. read and readFromDotFile
 * first check SVN support through isGitFlowSupported, then run isValidConfig, whose rules depend
 * on the shared static useAvhConfig flag, and only then let readConfig build an instance that
 * fills missing keys with defaults. save and removeConfig edit the repository config and persist
 * it with a final save() call. Instance methods classify BranchRefs by name or prefix and work out
 * a branch's base branch from the map or from Git-Flow defaults.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.QPropDescB;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Git-Flow configuration of a repository: the develop and master branches, the branch prefixes and the remote.
 */
public class GitFlowConfig {

  /**
   * Used by getRemote when no remote name is set, and by save to decide whether the origin key is
   * written or removed.
   */
  static final private RemoteName ORIGIN = new RemoteName("origin");

  /**
   * Allows Git-Flow to be used also for SVN repositories.
   */
  public static final boolean enableGitFlow = Config.getBoolean("svn.enableGitFlow", false);

  /**
   * Git-Flow defaults used as fallback if no keys are given in the repository-configuration.
   */
  public static final GitFlowConfig DEFAULT = new GitFlowConfig(
    "develop",
    "master",
    "feature/",
    "release/",
    "hotfix/",
    "support/",
    "",
    "origin",
    Collections.emptyMap()
  );

  /**
   * Configuration which only knows a "master" develop branch and the "feature/" prefix.
   */
  public static final GitFlowConfig MASTER_ONLY = new GitFlowConfig(
    "master",
    "",
    "feature/",
    "",
    "",
    "",
    "",
    "origin",
    Collections.emptyMap()
  );

  /**
   * Option to control the external AVH behavior for 1.12 and later.
   */
  public static final BooleanProp AVH_1_12_OPTION = new @QPropDescB(
    key = "gitflow.external.avh1.12",
    def = true,
    needsRestart = false,
    desc = "Set the option to `false` to tell NorteRex that the externally used Git-Flow is not at least AVH edition 1.12 which supports e.g. the 'base' parameter.")
  GitFlowAvhOption();

  /**
   * Static and shared by every caller: isValidConfig switches between strict AVH key checks and a
   * looser "any gitflow key" check based on it, and GitFlowModelProvider picks its operations
   * class from it.
   */
  private static boolean useAvhConfig = false;

  /**
   * Affects validation in every later read, requireFrom and readFromDotFile call, not
   * configurations already built.
   */
  public static void setUseAvhConfig(boolean useAvhConfig) {
    GitFlowConfig.useAvhConfig = useAvhConfig;
  }

  public static boolean isUseAvhConfig() {
    return useAvhConfig;
  }

  /**
   * Builds an instance with an empty base map, so getBaseBranch falls back to prefix defaults; a
   * null remoteName makes getRemote return origin.
   */
  public static GitFlowConfig create(
    @NotNull String developBranch,
    @NotNull String masterBranch,
    @NotNull String featurePrefix,
    @NotNull String releasePrefix,
    @NotNull String hotfixPrefix,
    @NotNull String supportPrefix,
    @NotNull String versionTagPrefix,
    @Nullable String remoteName
  ) {
    return new GitFlowConfig(
      developBranch,
      masterBranch,
      featurePrefix,
      releasePrefix,
      hotfixPrefix,
      supportPrefix,
      versionTagPrefix,
      remoteName,
      Collections.emptyMap()
    );
  }

  /**
   * True only for remote refs whose remote equals the config's remote; with no remote name set, a
   * ref on origin matches because getRemote falls back to ORIGIN.
   */
  public static boolean isConfiguredRemoteBranch(
    @NotNull BranchRef branch,
    @NotNull GitFlowConfig config
  ) {
    return branch.isRemote(false) && Objects.equals(branch.getRemoteName(), config.getRemote());
  }


  /**
   * Returns null either for SVN repositories when enableGitFlow is off or when isValidConfig
   * rejects the repository config; otherwise missing keys get readConfig's defaults.
   */
  @Nullable
  public static GitFlowConfig read(@NotNull ConfigRepository repository, @NotNull RepoContext context) {
    if (!isGitFlowSupported(repository, context)) {
      return null;
    }

    GitConfigFile config = repository.getConfig();
    return !isValidConfig(config) ? null : readConfig(config);
  }

  /**
   * Returns the config of the given repository or throws if Git-Flow is not configured there.
   */
  @NotNull
  public static GitFlowConfig requireFrom(@NotNull ConfigRepository repository, @NotNull RepoContext context) throws ScanException {
    GitFlowConfig config = read(repository, context);
    // Turns the null result of read into a ScanException, so callers that need a config can skip
    // their own null check.
    if (config == null) {
      throw new ScanException(
        "Git-Flow is not configured anymore.",
        "The Git-Flow configuration has been deactivated/removed from the config file."
      );
    }

    return config;
  }

  /**
   * Same checks as read, but the keys come from a .gitflow file inside the git directory instead
   * of the repository config; a missing path or a directory there yields null.
   */
  @Nullable
  public static GitFlowConfig readFromDotFile(@NotNull ConfigRepository repository, @NotNull RepoContext context) {
    if (!isGitFlowSupported(repository, context)) {
      return null;
    }

    Path dotFile = repository.getGitDir().resolve(".gitflow");
    if (!Files.isRegularFile(dotFile)) {
      return null;
    }

    GitConfigFile config = GitConfigFiles.load(dotFile, repository.getConfigContext());
    // The file is loaded here, before isValidConfig queries its keys.
    config.load();

    return !isValidConfig(config) ? null : readConfig(config);
  }

  /**
   * Writes every field into the repository config; writeSetting unsets a key for a null value, and
   * nothing reaches disk until the final save call.
   */
  public static void save(@NotNull GitFlowConfig config, @NotNull ConfigRepository repository, @NotNull RepoContext context) throws ScanException {
    if (!isGitFlowSupported(repository, context)) {
      throw new ScanException("Can't use Git-Flow in combination with SVN repositories.");
    }

    GitConfigFile gitConfig = repository.getConfig();
    writeBranchName("develop", config.developBranch, gitConfig);
    writeBranchName("master", config.masterBranch, gitConfig);
    writePrefix("feature", config.featurePrefix, gitConfig);
    writePrefix("release", config.releasePrefix, gitConfig);
    writePrefix("hotfix", config.hotfixPrefix, gitConfig);
    writePrefix("support", config.supportPrefix, gitConfig);
    writePrefix("versiontag", config.versionTagPrefix, gitConfig);
    RemoteName remote = config.getRemote();
    // A remote equal to origin has its key removed instead of written, because readConfig falls
    // back to origin anyway; a config with remote name null therefore also ends up with no origin
    // key.
    if (!Objects.equals(remote.getName(), ORIGIN.getName())) {
      writeSetting(null, "origin", remote.getName(), gitConfig);
    } else {
      gitConfig.unset("gitflow", null, "origin");
    }

    gitConfig.save();
  }

  /**
   * Removes the branch section, every branch.* subsection, the prefix and path sections and the
   * origin key, then drops the bare gitflow section only if no top-level keys remain in it.
   */
  public static void removeConfig(@NotNull ConfigRepository repository, @NotNull RepoContext context) throws ScanException {
    if (!isGitFlowSupported(repository, context)) {
      throw new ScanException("Can't use Git-Flow in combination with SVN repositories.");
    }

    GitConfigFile config = repository.getConfig();
    config.unsetSection("gitflow", "branch");

    // Each branch.* subsection has its keys unset one by one before the subsection itself is
    // removed.
    for (String subsection : config.getSubsections("gitflow")) {
      if (subsection.startsWith("branch.")) {
        for (String key : config.getSubsectionKeys("gitflow", subsection)) {
          config.unset("gitflow", subsection, key);
        }
        config.unsetSection("gitflow", subsection);
      }
    }

    config.unsetSection("gitflow", "prefix");
    config.unsetSection("gitflow", "path");
    config.unset("gitflow", null, "origin");
    // Other top-level gitflow keys, apart from origin, survive, and so does the section holding
    // them.
    if (config.getSubsectionKeys("gitflow", null).isEmpty()) {
      config.unsetSection("gitflow", null);
    }

    config.save();
  }

  /**
   * True when the local develop or master entry tracks an upstream and, where both do, both
   * upstreams use the same remote.
   */
  public static boolean isApplicableTo(@NotNull GitFlowConfig config, @NotNull RemoteConfig remoteConfig) {
    return findCommonRemote(config, remoteConfig) != null;
  }

  /**
   * Tries the origin remote first, then every remote entry in list order, returning the first one
   * for which both develop and master exist as remote branches among the refs the filter selects.
   */
  @Nullable
  public static Ref findMatchingRemote(@NotNull RemoteConfig remoteConfig, @NotNull GitFlowConfig config, @NotNull RefFilter filter) {
    RemoteRef preferredRemote = remoteConfig.getOriginRemote();
    if (preferredRemote != null && config.containsBothBranches(preferredRemote, filter)) {
      return preferredRemote;
    }

    for (RemoteRef remote : (List<RemoteRef>)remoteConfig.getRemoteEntries()) {
      if (config.containsBothBranches(remote, filter)) {
        return remote;
      }
    }

    return null;
  }

  /**
   * Only the master branch is checked, and only as a local branch: a missing branch or config, a
   * remote master ref or an incomplete config all give true.
   */
  public static boolean isNotOnGitFlowBranch(@NotNull BranchState branchState) {
    BranchRef branch = branchState.getBranch();
    GitFlowConfig config = branchState.getGitFlowConfig();
    return branch == null || config == null || !config.isMasterBranch(branch, false);
  }

  private final String developBranch;
  private final String masterBranch;
  private final String featurePrefix;
  private final String releasePrefix;
  private final String hotfixPrefix;
  private final String supportPrefix;
  private final String versionTagPrefix;
  @Nullable private final String remoteName;
  /**
   * Raw map from BranchRef to BranchRef, filled by readBranchBases and only read by getBaseBranch.
   */
  private final Map branchBaseMap;

  /**
   * The map is stored by assignment; DEFAULT, MASTER_ONLY and create pass an empty map.
   */
  @SuppressWarnings("UnnecessaryThis")
  private GitFlowConfig(String developBranch, String masterBranch, String featurePrefix, String releasePrefix, String hotfixPrefix, String supportPrefix, String versionTagPrefix, @Nullable String remoteName,
                        @NotNull Map branchBaseMap) {
    this.developBranch = developBranch;
    this.masterBranch = masterBranch;
    this.featurePrefix = featurePrefix;
    this.releasePrefix = releasePrefix;
    this.hotfixPrefix = hotfixPrefix;
    this.supportPrefix = supportPrefix;
    this.versionTagPrefix = versionTagPrefix;
    this.remoteName = remoteName;
    this.branchBaseMap = branchBaseMap;
  }

  /**
   * Returns {@code true} for configurations that are missing either {@link #masterBranch} or any {@link #releasePrefix} or {@link #hotfixPrefix} or {@link #supportPrefix}.
   */
  public boolean isIncomplete() {
    // readConfig defaults master and the release, hotfix and support prefixes to "", so a config
    // lacking any of those keys is incomplete; MASTER_ONLY is incomplete by construction, DEFAULT
    // is not.
    return masterBranch.length() == 0
      || releasePrefix.length() == 0
      || hotfixPrefix.length() == 0
      || supportPrefix.length() == 0;
  }

  public BranchRef getDevelopBranchRef() {
    return BranchRef.create(developBranch);
  }

  public String getDevelopBranch() {
    return developBranch;
  }

  public BranchRef getMasterBranchRef() {
    return BranchRef.create(masterBranch);
  }

  public String getMasterBranch() {
    return masterBranch;
  }

  public String getFeaturePrefix() {
    return featurePrefix;
  }

  public String getReleasePrefix() {
    return releasePrefix;
  }

  public String getHotfixPrefix() {
    return hotfixPrefix;
  }

  public String getSupportPrefix() {
    return supportPrefix;
  }

  public String getVersionTagPrefix() {
    return versionTagPrefix;
  }

  /**
   * Matches on the branch name alone; a ref that is not local counts only when
   * considerOptionalVariant is true.
   */
  public boolean isDevelopBranch(BranchRef ref, boolean considerOptionalVariant) {
    return ref.getBranchName().equals(developBranch)
      && (considerOptionalVariant || ref.isLocal());
  }

  /**
   * Unlike isDevelopBranch, this is also false whenever the config is incomplete, even if the
   * names match.
   */
  public boolean isMasterBranch(BranchRef ref, boolean considerOptionalVariant) {
    return !isIncomplete()
      && ref.getBranchName().equals(masterBranch)
      && (considerOptionalVariant || ref.isLocal());
  }

  /**
   * Local and remote refs match alike because hasPrefixAfterRemote skips the remote part; an empty
   * prefix never matches.
   */
  public boolean isFeatureBranch(BranchRef ref) {
    return hasPrefixAfterRemote(ref, featurePrefix);
  }

  public boolean isHotfixBranch(BranchRef ref) {
    return hasPrefixAfterRemote(ref, hotfixPrefix);
  }

  public boolean isReleaseBranch(BranchRef ref) {
    return hasPrefixAfterRemote(ref, releasePrefix);
  }

  public boolean isSupportBranch(BranchRef ref) {
    return hasPrefixAfterRemote(ref, supportPrefix);
  }

  /**
   * A new RemoteName is built on each call when a name is set; otherwise the shared ORIGIN
   * instance is returned.
   */
  @NotNull
  public RemoteName getRemote() {
    return remoteName != null
      ? new RemoteName(remoteName)
      : ORIGIN;
  }

  /**
   * An explicit entry in the base map wins; without one, feature and release branches default to
   * develop and hotfix branches to master, while support and other branches get null. With
   * ignoreSameBranches, a result equal to that default becomes null: feature/x with no entry
   * resolves to develop and then returns null, while an entry of release/1 is returned as is.
   */
  @Nullable
  public BranchRef getBaseBranch(@NotNull BranchRef branch, boolean ignoreSameBranches) {
    BranchRef result = (BranchRef)branchBaseMap.get(branch);

    if (result == null) {
      if (isFeatureBranch(branch) || isReleaseBranch(branch)) {
        result = getDevelopBranchRef();
      } else if (isHotfixBranch(branch)) {
        result = getMasterBranchRef();
      }
    }

    // The check compares against the default for the branch's kind, so an explicit base that
    // equals the default is dropped as well.
    if (result != null && ignoreSameBranches &&
      (isFeatureBranch(branch) && Objects.equals(getDevelopBranchRef(), result)
        || isHotfixBranch(branch) && Objects.equals(getMasterBranchRef(), result)
        || isReleaseBranch(branch) && Objects.equals(getDevelopBranchRef(), result)
      )) {
      return null;
    }

    return result;
  }

  /**
   * Builds the expected remote refs, such as origin/develop and origin/master, and scans the
   * filtered branch refs once; the |= keeps each flag true once a match is seen.
   */
  private boolean containsBothBranches(@NotNull RemoteRef remote, @NotNull RefFilter filter) {
    List<BranchRef> allRefs = RefLists.getBranchRefs(filter);

    boolean containsDevelop = false;
    boolean containsMaster = false;
    for (BranchRef ref : allRefs) {
      containsDevelop |= ref.equals(BranchRef.createRemote(remote.getName(), developBranch));
      containsMaster |= ref.equals(BranchRef.createRemote(remote.getName(), masterBranch));
    }

    return containsDevelop && containsMaster;
  }

  /**
   * Git repositories always qualify; SVN ones only when the svn.enableGitFlow setting is on.
   */
  private static boolean isGitFlowSupported(@NotNull ConfigRepository repository, @NotNull RepoContext context) {
    return !RepoSettings.isSvn(repository, context) || enableGitFlow;
  }

  /**
   * Returns the remote shared by the develop and master branches found in the given config, or {@code null} if neither is found or their remotes differ.
   */
  @Nullable
  private static Ref findCommonRemote(@NotNull GitFlowConfig config, @NotNull RemoteConfig remoteConfig) {
    BranchLookup developRef = remoteConfig.findBranchEntry(config.getDevelopBranchRef());
    BranchLookup masterRef = remoteConfig.findBranchEntry(config.getMasterBranchRef());

    // Neither branch has a local entry, so there is no remote to compare.
    if (developRef == null && masterRef == null) {
      return null;
    }

    BranchRef refA = developRef != null ? developRef.getUpstream() : null;
    BranchRef refB = masterRef != null ? masterRef.getUpstream() : null;
    // Entries exist but neither tracks an upstream.
    if (refA == null && refB == null) {
      return null;
    }

    RemoteName remoteA = refA != null ? refA.getRemoteName() : null;
    RemoteName remoteB = refB != null ? refB.getRemoteName() : null;
    // Both upstreams exist on different remotes, so no remote is common to them.
    if (remoteA != null && remoteB != null && !Objects.equals(remoteA, remoteB)) {
      return null;
    }

    // Whichever remote is known is returned: develop tracking origin/develop while master tracks
    // nothing gives origin.
    return remoteA != null ? remoteA : remoteB;
  }

  /**
   * Develop, the feature prefix and the remote fall back to DEFAULT's values; master and the other
   * prefixes fall back to "", which makes isIncomplete true when those keys are absent.
   */
  private static GitFlowConfig readConfig(GitConfig config) {
    String developBranch = readBranchName("develop", DEFAULT.developBranch, config);
    String masterBranch = readBranchName("master", "", config);
    String featurePrefix = readPrefix("feature", DEFAULT.featurePrefix, config);
    String releasePrefix = readPrefix("release", "", config);
    String hotfixPrefix = readPrefix("hotfix", "", config);
    String supportPrefix = readPrefix("support", "", config);
    String versionTagPrefix = readPrefix("versiontag", "", config);
    String remoteName = readSetting(null, "origin", Assert.notNull(DEFAULT.remoteName), config);

    Map branchBaseMap = readBranchBases(config);

    return new GitFlowConfig(
      developBranch,
      masterBranch,
      featurePrefix,
      releasePrefix,
      hotfixPrefix,
      supportPrefix,
      versionTagPrefix,
      remoteName,
      branchBaseMap
    );
  }

  /**
   * Reads the base branches from the subsections
   * <pre>
   *   [gitflow "branch.feature/x"]
   *     base = develop
   * </pre>
   */
  private static Map readBranchBases(GitConfig config) {
    Map branchBaseMap = new HashMap();

    String branchPrefix = "branch.";
    // A subsection named branch.feature/x maps feature/x to the value of its base key; subsections
    // without a base key, or not starting with branch., add nothing.
    for (String branchName : config.getSubsections("gitflow")) {
      if (!branchName.startsWith(branchPrefix)) {
        continue;
      }

      String baseBranchName = config.getString("gitflow", branchName, "base");
      if (baseBranchName == null) {
        continue;
      }

      branchBaseMap.put(
        BranchRef.create(branchName.substring(branchPrefix.length())),
        BranchRef.create(baseBranchName)
      );
    }

    return branchBaseMap;
  }

  /**
   * Strips the remote name and its slash before the prefix test: for origin/feature/x with remote
   * origin the offset is 7, and "feature/" matches starting there.
   */
  private static boolean hasPrefixAfterRemote(BranchRef ref, String prefix) {
    // Without this, startsWith with an empty prefix would treat every branch as belonging to that
    // kind.
    if (prefix.length() == 0) {
      return false;
    }

    String refName = ref.getName();
    int refNameOffset = 0;
    RemoteName remote = ref.getRemoteName();
    if (remote != null) {
      String remoteName = remote.getName();
      // The asserts require the ref name to be the remote name, a slash and at least one more
      // character.
      Assert.isTrue(refName.length() > remoteName.length() + 1);
      Assert.isTrue(refName.startsWith(remoteName));
      Assert.isTrue(refName.charAt(remoteName.length()) == '/');
      refNameOffset = remoteName.length() + 1;
    }

    return refName.startsWith(prefix, refNameOffset);
  }

  /**
   * In AVH mode the master, develop, feature, release, hotfix and support values must be non-empty
   * and a versiontag key must exist, though its value may be empty; otherwise any top-level key or
   * subsection under gitflow is enough.
   */
  private static boolean isValidConfig(GitConfig config) {
    if (useAvhConfig) {
      Set prefixKeys = config.getSubsectionKeys("gitflow", "prefix");
      return !StringUtils.isEmpty(config.getString("gitflow", "branch", "master"))
        && !StringUtils.isEmpty(config.getString("gitflow", "branch", "develop"))
        && !StringUtils.isEmpty(config.getString("gitflow", "prefix", "feature"))
        && !StringUtils.isEmpty(config.getString("gitflow", "prefix", "release"))
        && !StringUtils.isEmpty(config.getString("gitflow", "prefix", "hotfix"))
        && !StringUtils.isEmpty(config.getString("gitflow", "prefix", "support"))
        && prefixKeys.contains("versiontag");
    } else {
      // The gitflow section is found by scanning the section names; if it is absent the config is
      // invalid.
      for (String section : config.getSections()) {
        if (section.equals("gitflow")) {
          return config.getSectionKeys(section).size() > 0
            || config.getSubsections(section).size() > 0;
        }
      }

      return false;
    }
  }

  /**
   * Reads gitflow.branch.<name>, for example gitflow.branch.develop.
   */
  private static String readBranchName(@NotNull String branchName, @NotNull String defaultBranchName, @NotNull GitConfig config) {
    return readSetting("branch", branchName, defaultBranchName, config);
  }

  private static void writeBranchName(
    @NotNull String branchName,
    @Nullable String value,
    @NotNull GitConfig config
  ) {
    writeSetting("branch", branchName, value, config);
  }

  /**
   * Reads gitflow.prefix.<name>, for example gitflow.prefix.feature.
   */
  private static String readPrefix(@NotNull String prefixName, @NotNull String defaultPrefix, @NotNull GitConfig config) {
    return readSetting("prefix", prefixName, defaultPrefix, config);
  }

  private static void writePrefix(@NotNull String prefixName, @Nullable String value, @NotNull GitConfig config) {
    writeSetting("prefix", prefixName, value, config);
  }

  /**
   * A null section reads a top-level gitflow key such as origin; the default applies only when the
   * key is absent, so an empty value is kept.
   */
  private static String readSetting(@Nullable String section, @NotNull String key, @NotNull String defaultValue, @NotNull GitConfig config) {
    String result = config.getString("gitflow", section, key);
    return result != null ? result : defaultValue;
  }

  /**
   * A null value removes the key; any other value, including an empty string, is written as given.
   */
  private static void writeSetting(@Nullable String section, @NotNull String key, @Nullable String value, @NotNull GitConfig config) {
    if (value == null) {
      config.unset("gitflow", section, key);
    } else {
      config.setString("gitflow", section, key, value);
    }
  }
}
