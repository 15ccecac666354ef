/*
 * Reads and writes configuration in three scopes: the repository's config file (local), the user's
 * global file, and a merged view layered from both (effective). openConverted loads and reloads
 * the files and, once per repository, moves a legacy norterex.config into a 'norterex' section. If
 * loading or migration fails, it falls back to an instance without local files, where every scope
 * maps to the global file. Local writes are mirrored into the effective store so reads see them at
 * once, and globalChanged tells save whether the global file must be written. Pull-mode resolution
 * checks branch, pull and autosetuprebase settings in a fixed order.
 */
package norterex;

import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RepositoryConfig implements ConfigSource {
  private static final Log LOG = LogFactory.getLogger("norterex.config");
  private final ConfigFile localFile;
  private final ConfigFile globalFile;
  private final ConfigStore mergedConfig;
  /**
   * Set by any write to the global store; save writes the global file only when this is set,
   * unless there is no local file.
   */
  private boolean globalChanged;

  @NotNull
  public static RepositoryConfig open(Path gitRoot, ConfigOptions options) throws ScanException {
    // Resolves the git directory from the working-tree root, then delegates.
    return openConverted(PathUtils.getGitDir(gitRoot), options);
  }

  @NotNull
  public static RepositoryConfig openConverted(Path gitDir, ConfigOptions options) throws ConfigException {
    Path repositoryDir = ConfigFiles.resolveGitDir(gitDir);
    ConfigFile gitFile = ConfigFiles.load(repositoryDir.resolve("config"), options);
    ConfigFile norterexFile = ConfigFiles.load(repositoryDir.resolve("norterex.config"), options);
    ConfigFile globalFile = ConfigFiles.loadGlobal(options);
    // Effective view: the global file layered under the repository config.
    ConfigFile mergedFile = ConfigFile.layered(globalFile, repositoryDir.resolve("config"), options);

    try {
      // If any reload fails, the error is logged and a global-only instance is returned.
      refreshFile(globalFile);
      refreshFile(gitFile);
      refreshFile(norterexFile);
      refreshFile(mergedFile);
    } catch (ScanException e) {
      LOG.error(e.getMessage());
      return new RepositoryConfig(null, null, globalFile);
    }

    try {
      // moves the settings of the legacy norterex.config into the 'norterex' section of the repository config
      if (!norterexFile.get("meta", "converted", false)) {
        if (gitFile.getSections().contains("norterex")) {
          // An existing norterex section is never overwritten; the legacy file is still marked
          // converted.
          LOG.warn("Config " + ConfigFile.describe(gitFile) + " already contains 'norterex' section");
        } else {
          for (String section : norterexFile.getSections()) {
            for (String subsection : norterexFile.getSubsections(section)) {
              // Subsections cannot be migrated; they are only reported, and their values are not
              // copied.
              LOG.warn("Can't convert subsection '" + section + "." + subsection + "' from " + ConfigFile.describe(norterexFile));
            }

            for (String name : norterexFile.getNames(section)) {
              // values equal to the key's default are not copied
              String defaultValue = null;
              if (ConfigKey.FETCH_PRUNE.name.equals(name)) {
                defaultValue = "false";
              } else if (ConfigKey.FETCH_TAGS.name.equals(name)) {
                defaultValue = "true";
              } else if (ConfigKey.FETCH_FETCH_TAGS.name.equals(name)) {
                defaultValue = "true";
              }

              // Each legacy entry section.name becomes norterex.section.name. It is written to
              // both the repository file and the merged view, so it is readable without a reload.
              // For example, a legacy fetch.prune=true is copied, while fetch.prune=false is
              // skipped because it equals the default.
              String value = norterexFile.getString(section, null, name);
              if (!Objects.equals(value, defaultValue)) {
                gitFile.setString("norterex", section, name, value);
                mergedFile.setString("norterex", section, name, value);
              }
            }
          }
        }

        // The legacy file is marked converted and both files are saved, even when an existing
        // norterex section blocked the copy.
        norterexFile.setBoolean("meta", null, "converted", true);
        gitFile.save();
        norterexFile.save();
      }
    } catch (ConfigException e) {
      LOG.error(e.getMessage());
      // A failed migration also degrades to the global-only instance.
      return new RepositoryConfig(null, null, globalFile);
    }

    return new RepositoryConfig(gitFile, mergedFile, globalFile);
  }

  /**
   * The shown callers pass localFile and mergedConfig either both null or both non-null.
   */
  private RepositoryConfig(@Nullable ConfigFile localFile, @Nullable ConfigStore mergedConfig, @NotNull ConfigFile globalFile) {
    this.localFile = localFile;
    this.mergedConfig = mergedConfig;
    this.globalFile = globalFile;
  }

  @Override
  @Nullable
  public String getValue(ConfigKey key) {
    return key.readString(this.scopeConfig(ConfigScope.EFFECTIVE));
  }

  /**
   * Does nothing when the global file is untouched and the effective value already matches. When
   * the global file is untouched and the value differs from the global one, a local override is
   * stored. Otherwise the local override is removed and the global value is written only if it
   * differs. Example: with global "x" and local "y", setValue("x", false) removes the local "y",
   * leaves the global file unchanged, and sets effective to "x".
   */
  public void setValue(ConfigKey key, @Nullable String value, boolean affectGlobal) {
    ConfigStore localConfig = this.scopeConfig(ConfigScope.LOCAL);
    ConfigStore globalConfig = this.scopeConfig(ConfigScope.GLOBAL);
    ConfigStore effectiveConfig = this.scopeConfig(ConfigScope.EFFECTIVE);
    String oldEffectiveValue = effectiveConfig.getString(key.section, key.subsection, key.name);
    boolean globalValueChanged = !Objects.equals(globalConfig.getString(key.section, key.subsection, key.name), value);
    if (!affectGlobal && Objects.equals(oldEffectiveValue, value)) {
      return;
    }

    if (!affectGlobal && globalValueChanged) {
      // An empty string clears the local override, while the effective store receives the value as
      // given.
      setStringValue(localConfig, key.section, key.subsection, key.name, StringUtil.nullIfEmpty(value));
      setStringValue(effectiveConfig, key.section, key.subsection, key.name, value);
    } else {
      setStringValue(localConfig, key.section, key.subsection, key.name, null);

      if (globalValueChanged) {
        setStringValue(globalConfig, key.section, key.subsection, key.name, value);
        this.globalChanged = true;
      }

      setStringValue(effectiveConfig, key.section, key.subsection, key.name, value);
    }

  }

  public boolean getBoolean(ConfigKey key) {
    return key.readBoolean(this.scopeConfig(ConfigScope.EFFECTIVE));
  }

  /**
   * A value equal to the global one is promoted to a global write, so setBooleanAt removes the
   * local override instead of keeping a duplicate. Example: with global true and local false,
   * setting true unsets the local key and rewrites global true.
   */
  public void setBoolean(ConfigKey key, boolean value, boolean affectGlobal) {
    boolean oldValue = this.getBoolean(key);
    // Check.notNull is applied to the global value read with the key's default.
    boolean globalValue = Check.notNull(this.getBooleanAt(key.section, key.subsection, key.name, key.defaultValue, ConfigScope.GLOBAL));
    if (!affectGlobal && oldValue == value) {
      return;
    }

    if (!affectGlobal && Objects.equals(globalValue, value)) {
      affectGlobal = true;
    }

    this.setBooleanAt(key.section, key.subsection, key.name, value, affectGlobal);
  }

  /**
   * Without a local file only the global file exists, so it is always saved; otherwise the local
   * file is saved, and the global file only if it changed.
   */
  public void save() {
    if (this.localFile == null) {
      this.globalFile.save();
    } else {
      this.localFile.save();
      if (this.globalChanged) {
        this.globalFile.save();
      }
    }

  }

  public String getGlobalValue(ConfigKey key) {
    return this.scopeConfig(ConfigScope.GLOBAL).getString(key.section, key.subsection, key.name);
  }

  @Nullable
  public String getEol() {
    return this.scopeConfig(ConfigScope.EFFECTIVE).getString("core", null, "eol");
  }

  @Nullable
  public AutoCrlf getAutoCrlf() {
    try {
      // Defaults to AutoCrlf.FALSE when the key is unset; an unparseable value yields null.
      return this.scopeConfig(ConfigScope.EFFECTIVE).get("core", null, "autocrlf", AutoCrlf.FALSE);
    } catch (ConfigException e) {
      return null;
    }
  }

  /**
   * Returns null in global-only mode. Otherwise it checks, in order: branch.<name>.rebase in the
   * local file, pull.rebase in the local file, branch.autosetuprebase, and finally pull.rebase in
   * the global file.
   */
  @Nullable
  public PullMode resolvePullMode(@Nullable BranchRef localRef, @Nullable BranchRef remoteRef) {
    if (this.localFile == null) {
      return null;
    } else {
      ConfigStore localFile = Check.notNull(this.localFile);
      // Only a literal "true" for the branch counts here; any other value falls through to
      // pull.rebase.
      if (localRef != null && localFile.getValues("branch", localRef.getName()).size() > 0 && "true".equals(localFile.getString("branch", localRef.getName(), "rebase"))) {
        return PullMode.REBASE;
      } else {
        PullMode fileResult = getPullModeFrom(localFile);
        if (fileResult != null) {
          return fileResult;
        } else {
          String autoSetupRebase = localFile.getString("branch", null, "autosetuprebase");
          if (autoSetupRebase != null) {
            if ("always".equals(autoSetupRebase)) return PullMode.REBASE;
            if ("remote".equals(autoSetupRebase)) {
              // autosetuprebase=remote applies to remote tracking branches; local applies to local
              // ones; a null remote counts for both.
              if (remoteRef == null || remoteRef.isRemote(true)) return PullMode.REBASE;
            } else if ("local".equals(autoSetupRebase)) {
              if (remoteRef == null || remoteRef.isLocal()) return PullMode.REBASE;
            }

            // When autosetuprebase is set but does not match the remote, the result comes from
            // getFetchMode, not from the global pull.rebase.
            return this.getFetchMode();
          } else {
            return getPullModeFrom(this.globalFile);
          }
        }
      }
    }
  }

  public boolean isPullRebase() {
    return this.getBoolean(ConfigKey.PULL_REBASE);
  }

  public void setPullRebase(boolean rebase) {
    ConfigKey key = ConfigKey.PULL_REBASE;
    this.setValueAt(key.section, key.subsection, key.name, rebase, ConfigScope.LOCAL);
  }

  @NotNull
  public PullMode resolvePullModeOrDefault(@Nullable BranchRef localRef, @Nullable BranchRef remoteRef) {
    PullMode pullMode = this.resolvePullMode(localRef, remoteRef);
    // MERGE_COMMIT when no rule in resolvePullMode applies.
    return pullMode != null ? pullMode : PullMode.MERGE_COMMIT;
  }

  public void setPullRebaseAt(boolean rebase, ConfigScope scope) {
    String currentValue = this.getStringAt("pull", null, "rebase", ConfigScope.EFFECTIVE);
    // A request for true is skipped when the effective value is already "true" or "preserve", so
    // "preserve" is not overwritten; false is always written.
    if (!rebase || !"true".equals(currentValue) && !"preserve".equals(currentValue)) {
      this.setValueAt("pull", null, "rebase", rebase, scope);
    }
  }

  @Nullable
  public Boolean getWarning(String warningId) {
    // Absent or unparseable warning flags count as enabled.
    return readBooleanOr("norterex", "warning", warningId, true, this.scopeConfig(ConfigScope.EFFECTIVE));
  }

  public void setWarning(String warningId, boolean enabled) {
    this.setValueAt("norterex", "warning", warningId, enabled, ConfigScope.LOCAL);
  }

  public PullMode getFetchMode() {
    // norterex.fetch.merge-nocommit in the effective view takes priority: true gives MERGE, false
    // gives MERGE_COMMIT.
    Boolean mergeNoCommit = readBooleanOr("norterex", "fetch", "merge-nocommit", null, this.scopeConfig(ConfigScope.EFFECTIVE));
    if (mergeNoCommit != null) return mergeNoCommit ? PullMode.MERGE : PullMode.MERGE_COMMIT;
    String pullMode = this.getStringAt("norterex", "fetch", "pull", ConfigScope.LOCAL);
    PullMode mode = pullMode != null ? (PullMode) NamedValue.parse(pullMode, PullMode.class) : null;
    // A local norterex.fetch.pull of "rebase" or "merge-commit" maps to MERGE_COMMIT; any other
    // value, or none, maps to MERGE.
    return mode != PullMode.REBASE && mode != PullMode.MERGE_COMMIT ? PullMode.MERGE : PullMode.MERGE_COMMIT;
  }

  @Nullable
  public BranchRef getRebaseFinishRef() {
    String finishRef = this.getStringAt("norterex", "rebase", "finish-ref", ConfigScope.LOCAL);
    return finishRef != null ? BranchRef.parse(finishRef) : null;
  }

  public void setRebaseFinishRef(@Nullable BranchRef finishRef) {
    // Stored as the full ref name, which BranchRef.parse reads back; null unsets the key.
    this.setStringAt("norterex", "rebase", "finish-ref", finishRef != null ? finishRef.getFullName() : null, ConfigScope.LOCAL);
  }

  public void setBranchRebase(@NotNull BranchRef branchRef, @Nullable Boolean rebase) {
    this.setValueAt("branch", branchRef.getName(), "rebase", rebase, ConfigScope.LOCAL);
  }

  public ConfigStore getEffectiveConfig() {
    return this.scopeConfig(ConfigScope.EFFECTIVE);
  }

  public ConfigStore getLocalConfig() {
    return this.scopeConfig(ConfigScope.LOCAL);
  }

  public ConfigStore getGlobalConfig() {
    return this.scopeConfig(ConfigScope.GLOBAL);
  }

  // Without a repository config every scope falls back to the global config.
  @NotNull
  private ConfigStore scopeConfig(@NotNull ConfigScope scope) {
    // LOCAL maps to the repository file, EFFECTIVE to the merged view, and GLOBAL always to the
    // global file.
    if (this.localFile != null && this.mergedConfig != null && scope != ConfigScope.GLOBAL) {
      return scope == ConfigScope.LOCAL ? this.localFile : this.mergedConfig;
    }

    return this.globalFile;
  }

  @Nullable
  private String getStringAt(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull ConfigScope scope) {
    return this.scopeConfig(scope).getString(section, subsection, name);
  }

  private void setStringAt(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable String value, @NotNull ConfigScope scope) {
    // Only the LOCAL and GLOBAL scopes are writable; local writes are mirrored into the effective
    // view.
    Check.requireTrue(scope == ConfigScope.LOCAL || scope == ConfigScope.GLOBAL);
    setStringValue(this.scopeConfig(scope), section, subsection, name, value);
    if (scope == ConfigScope.LOCAL) {
      setStringValue(this.scopeConfig(ConfigScope.EFFECTIVE), section, subsection, name, value);
    }

    this.globalChanged |= scope == ConfigScope.GLOBAL;
  }

  @Nullable
  private Boolean getBooleanAt(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable Boolean defaultValue, @NotNull ConfigScope scope) {
    return readBooleanOr(section, subsection, name, defaultValue, this.scopeConfig(scope));
  }

  private void setBooleanAt(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable Boolean value, boolean affectGlobal) {
    // A global write first removes any local override, which would otherwise hide the new global
    // value.
    if (!affectGlobal) {
      this.setValueAt(section, subsection, name, value, ConfigScope.LOCAL);
    } else {
      this.setValueAt(section, subsection, name, null, ConfigScope.LOCAL);
      this.setValueAt(section, subsection, name, value, ConfigScope.GLOBAL);
    }

  }

  private void setValueAt(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable Boolean value, @NotNull ConfigScope scope) {
    Check.requireTrue(scope == ConfigScope.LOCAL || scope == ConfigScope.GLOBAL);
    setBooleanValue(this.scopeConfig(scope), section, subsection, name, value);
    if (scope == ConfigScope.LOCAL) {
      setBooleanValue(this.scopeConfig(ConfigScope.EFFECTIVE), section, subsection, name, value);
    }

    this.globalChanged |= scope == ConfigScope.GLOBAL;
  }

  private static void setStringValue(@NotNull ConfigStore store, @NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable String value) {
    // Null unsets the key; ensureKeyPresent then calls addKey when the section or subsection is
    // left with no values.
    if (value != null) {
      store.setString(section, subsection, name, value);
    } else {
      store.unset(section, subsection, name);
      ensureKeyPresent(store, section, subsection);
    }

  }

  private static void setBooleanValue(@NotNull ConfigStore store, @NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable Boolean value) {
    if (value != null) {
      store.setBoolean(section, subsection, name, value);
    } else {
      store.unset(section, subsection, name);
      ensureKeyPresent(store, section, subsection);
    }

  }

  private static void ensureKeyPresent(@NotNull ConfigStore store, @NotNull String section, @Nullable String subsection) {
    if (store.getValues(section, subsection).isEmpty()) {
      store.addKey(section, subsection);
    }

  }

  @Nullable
  static Boolean readBooleanOr(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable Boolean defaultValue, @NotNull ConfigStore store) {
    if (!containsValue(store, section, subsection, name)) {
      return defaultValue;
    } else {
      boolean value;
      try {
        value = store.get(section, subsection, name, false);
      } catch (ConfigException e) {
        return defaultValue;
      }

      return value;
    }
  }

  @Nullable
  private static PullMode getPullModeFrom(ConfigStore source) {
    String value = source.getString("pull", null, "rebase");
    if (value == null) return null;
    // "true", "preserve" and "merges" mean REBASE, and any other set value means MERGE_COMMIT.
    // Null means unset, so the caller moves on to the next rule.
    return !Objects.equals("true", value) && !Objects.equals("preserve", value) && !Objects.equals("merges", value) ? PullMode.MERGE_COMMIT : PullMode.REBASE;
  }

  private static void refreshFile(ConfigFile file) throws ConfigException {
    file.reload();
  }

  private static boolean containsValue(ConfigStore source, String section, @Nullable String subsection, String name) {
    // Checks the names listed for the section and subsection, so a key present with any value
    // counts.
    return source.getValues(section, subsection).contains(name);
  }
}
