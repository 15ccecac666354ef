/*
 * Builds a snapshot of a repository's remote and branch configuration together with its ref store,
 * and answers upstream, push-target and remote lookups from it. create reads the remote
 * subsections into RemoteEntry objects kept in a name map, then reads the branch subsections into
 * BranchEntry objects that point at those same instances. For a non-bare repository it then opens
 * the repository to collect TrackingRemote and ServerRefEntry records from its refs. Instance
 * lookups scan these lists in order and return the first match. The static helpers mapToRemoteRef
 * and setUpstream build a fresh snapshot on every call, and obtainRepoId writes a generated ID
 * into the config and saves it.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProperty;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A wrapper around the <code>remote.*</code> and <code>branch.*</code> sections in <code>.git/config</code>.
 */
public class RemoteConfig {
    private static final Log log = LogFactory.getLogger("norterex.repository.remoteinfo");
    /**
     * Shared setting checked on each push-target lookup; when true, getPushTargets keeps only the
     * first target that any push refspec produces.
     */
    private static final BooleanProperty onlyToFirstMatchingTarget = new PushFirstTargetOption();

    /**
     * Name of the HEAD ref when it is a branch; null for an empty snapshot, for a detached head,
     * or when the head state reports none.
     */
    private final RefName currentBranch;
    /**
     * Holds only remotes that have a url; a remote without one is dropped in create and is treated
     * as missing everywhere else.
     */
    private final List<RemoteEntry> remoteEntries;
    /**
     * Holds only branches whose remote is "." or a remote present in remoteEntries; branches
     * naming any other remote get no entry.
     */
    private final List<BranchEntry> branchEntries;
    private final List<TrackingRemote> remoteRefs;
    /**
     * Branch refs from the ref store whose key matches a tracking remote; it stays empty when no
     * repository was scanned.
     */
    private final List<ServerRefEntry> trackedBranches;
    /**
     * Empty unless create scanned a non-bare repository that has a head.
     */
    private final RefStore refStore;
    private final RefDb repoInfo;
    /**
     * True when push.default is "current" or "matching"; getPushTargets uses it as a fallback when
     * no push refspec produced a target.
     */
    private final boolean pushToSameBranch;
    /**
     * Taken from remote.pushDefault; getPushTargets uses it only for branches that have no
     * pushRemote of their own.
     */
    private final RemoteEntry defaultPushRemote;

    @NotNull
    public static RemoteConfig empty() {
        return new RemoteConfig(
                null,
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                RefStore.empty(),
                null,
                false,
                null
        );
    }

    @NotNull
    public static RemoteConfig fromRepo(Repo repo, Context context) {
        return fromRepository(repo.getSession(), context);
    }

    @NotNull
    public static RemoteConfig fromPath(Path repo, Context context) {
        try (RepoSession session = RepoSession.open(repo, context.getSettings())) {
            return fromRepository(session, context);
        }
    }

    /**
     * Reads the remote info from the given repository.
     */
    @NotNull
    public static RemoteConfig fromRepository(RepoSession repo, Context context) {
        return create(
                !repo.isBare() ? repo.getGitDir() : null,
                repo.getConfig(),
                new RepoHeadState(repo),
                context
        );
    }

    @SneakyThrows
    @NotNull
    public static RemoteConfig create(
            @Nullable Path gitDir,
            @NotNull ConfigReader configReader,
            @NotNull HeadState headState,
            @NotNull Context context) {
        final Set<String> remoteNames = configReader.getSubsections("remote");
        final List<RemoteEntry> remoteEntries = new ArrayList<>();
        final Map<String, RemoteEntry> remoteMap = new HashMap<>();
        // Subsection names come from a Set, so each remote name is handled once and the map put
        // below never replaces an entry.
        for (String name : remoteNames) {
            // Skip remotes without URL
            final String urlStr = configReader.getString("remote", name, "url");
            if (urlStr == null) {
                continue;
            }

            final HttpUrl url = HttpUrl.parse(urlStr);

            // pushurl is optional and stays null when unset.
            final String pushUrlString = configReader.getString("remote", name, "pushurl");
            final HttpUrl pushUrl = pushUrlString != null ? HttpUrl.parse(pushUrlString) : null;

            final String[] fetchDefs = configReader.getStrings("remote", name, "fetch");
            final String[] pushDefs = configReader.getStrings("remote", name, "push");
            final boolean isMirror = configReader.getBoolean("remote", name, "mirror", false);
            // The ID may be absent; findRemoteById then never matches this remote.
            final String id = configReader.getString("remote", name, "norterexID");

            // Push definitions are parsed with the same refspec parser as fetch definitions and
            // keep their configured order, which decides which spec matches first later on.
            final RemoteEntry remoteEntry = new RemoteEntry(name, url, pushUrl, parseFetchSpecs(fetchDefs), parseFetchSpecs(pushDefs), isMirror, id);
            remoteMap.put(name, remoteEntry);
            remoteEntries.add(remoteEntry);
        }

        final Set<String> branchNames = configReader.getSubsections("branch");
        final List<BranchEntry> branchEntries = new ArrayList<>();
        for (String branchName : branchNames) {
            final RefName branch = RefName.ofBranch(branchName);

            // Get remote name
            final boolean remoteEntryMissing;
            RemoteEntry remoteEntry = null;
            // A branch without a remote setting is assumed to use "origin"; if no origin remote
            // with a url exists, the branch is skipped below.
            String remoteName = configReader.getString("branch", branchName, "remote");
            if (remoteName == null) {
                remoteName = "origin";
            }

            // A remote of "." marks a local upstream; remoteEntry stays null and the missing flag
            // records that this is intended, not an error.
            if (".".equals(remoteName)) {
                remoteEntryMissing = true;
            } else {
                remoteEntryMissing = false;
                // An unknown remote name is logged as an error by findRemoteEntry, and the branch
                // then gets no entry at all.
                remoteEntry = findRemoteEntry(remoteName, remoteMap);
                // Do not add entry for non-existing remote
                if (remoteEntry == null) {
                    continue;
                }
            }

            final String mergeString = configReader.getString("branch", branchName, "merge");
            final String pushRemoteString = configReader.getString("branch", branchName, "pushRemote");
            final Boolean rebaseBool = configReader.getBoolean("branch", branchName, "rebase");

            // If set, merge ref of local branch as configured in .git/config
            final RefName upstream = mergeString == null ? null : RefName.parse(mergeString);

            // If set, merge ref as configured in .git/config for remote branch
            final RefName remoteRef = mergeString == null ? null : RefName.parse(mergeString);

            // Merge unset gives null; with a "." remote the merge ref's short name becomes a local
            // branch; otherwise the first fetch spec of the remote that maps it decides, giving
            // null when none matches.
            final RefName mappedUpstream;
            if (mergeString == null) {
                mappedUpstream = remoteRef;
            } else if (remoteName.equals(".")) {
                mappedUpstream = RefName.ofBranch(remoteRef.getShortName());
            } else {
                mappedUpstream = mapToRemoteRef(remoteRef, remoteEntry);
            }

            // The checked upstream is null when the merge is unset, no fetch spec matched, the
            // mapped ref is not a remote ref, or the head state cannot resolve it, so it only
            // names refs that exist locally.
            final RefName finalUpstream =
                    mappedUpstream == null ||
                            !mappedUpstream.isRemote() ||
                            headState.resolve(mappedUpstream) == null
                            ? null : mappedUpstream;

            final BranchEntry branchEntry = new BranchEntry(
                    branchName,
                    branch,
                    remoteEntry,
                    remoteEntryMissing,
                    finalUpstream,
                    mappedUpstream,
                    upstream,
                    rebaseBool,
                    findRemoteEntry(pushRemoteString, remoteMap)
            );
            branchEntries.add(branchEntry);
        }

        // A null subsection reads the top-level keys push.default and remote.pushDefault; any
        // other push.default value, or none, leaves pushToSameBranch false.
        final String defaultPush = configReader.getString("push", null, "default");
        final boolean pushToSameBranch = "current".equals(defaultPush) || "matching".equals(defaultPush);
        final RemoteEntry defaultPushRemote = findRemoteEntry(configReader.getString("remote", null, "pushDefault"), remoteMap);

        final List<ServerRefEntry> trackedBranches = new ArrayList<>();
        final List<TrackingRemote> remoteRefs = new ArrayList<>();
        RefStore refStore = RefStore.empty();
        RefDb repoInfo = null;

        // Without a git dir, or when the path is not a repository, the ref-derived fields keep
        // their empty or null defaults.
        if (gitDir != null && Repo.isRepository(gitDir)) {
            try {
                final OpenRepo openRepo = OpenRepo.open(gitDir.toFile(), OpenFlags.DEFAULT, new ContextAdapter(context));
                try {
                    // Each mapping becomes one TrackingRemote, indexed by its store key so that
                    // branch refs can be joined to it below.
                    final Collection<RemoteMapping> remotes = openRepo.getRefs().getAll();
                    final Map<StoreKey, TrackingRemote> trackingMap = new HashMap<>();
                    for (RemoteMapping remote : remotes) {
                        final StoreKey remoteName = remote.getKey();
                        final TrackingRemote tracking = new TrackingRemote(
                                remoteName,
                                HttpUrl.parse(remote.getUrl().toString()),
                                openRepo.getRemoteFor(remoteName)
                        );
                        trackingMap.put(remoteName, tracking);
                        remoteRefs.add(tracking);
                    }

                    // A repository without a head gets an empty store, so the loop below adds
                    // nothing.
                    refStore = openRepo.hasHead() ? RefStore.of(openRepo, null, StoreMode.ALL) : RefStore.empty();

                    final Set<StoreRef> storeRefs = filterValidRefs(refStore);
                    for (StoreRef storeRef : storeRefs) {
                        final RefName refName = RefMapper.toRefNameUnchecked(storeRef);
                        // Only branch refs become tracked entries; tags and other refs are
                        // ignored.
                        if (!refName.isBranch()) {
                            continue;
                        }

                        final StoreRef mappedStoreRef = refStore.resolve(storeRef);
                        final StoreKey remoteKey = refStore.getKey(storeRef);
                        final boolean remoteExists = refStore.isBranchRef(storeRef);
                        final RefName mappedRef = RefMapper.toRefName(mappedStoreRef);
                        // The checked ref is null unless the key is a branch ref, the mapped name
                        // is a remote ref, and the head state resolves it; the unchecked mappedRef
                        // is stored alongside it.
                        final RefName finalMappedRef =
                                !remoteExists ||
                                        !mappedRef.isRemote() ||
                                        headState.resolve(mappedRef) == null
                                        ? null : mappedRef;

                        final TrackingRemote trackingRemote = trackingMap.get(remoteKey);
                        // Refs whose key matches no tracking remote are left out.
                        if (trackingRemote == null) {
                            continue;
                        }

                        final ServerRefEntry entry = new ServerRefEntry(
                                refName,
                                trackingRemote,
                                finalMappedRef,
                                remoteKey,
                                mappedRef
                        );
                        trackedBranches.add(entry);
                    }

                    // repoInfo is built from the ref table only when at least one ref survives
                    // filterValidRefs; otherwise it stays null.
                    repoInfo = filterValidRefs(refStore).size() > 0
                            ? RefDb.of(filterValidRefs(refStore).size() > 0 ? openRepo.getRefTable() : StateKind.EMPTY)
                            : null;
                } finally {
                    // The repository is closed in finally, so it is released even when the scan
                    // throws.
                    openRepo.close();
                }
            } catch (Throwable e) {
                throw new ScanException(e);
            }
        }

        RefName refName = headState.getHead();
        // A non-branch head, such as a detached one, leaves the current branch null.
        if (refName != null && !refName.isBranch()) {
            refName = null;
        }

        return new RemoteConfig(refName, remoteEntries, branchEntries, remoteRefs, trackedBranches, refStore, repoInfo, pushToSameBranch, defaultPushRemote);
    }

    /**
     * Returns the set from getRefs(true) after removing refs whose name has a pattern that the
     * ref's own key does not match; refs without a pattern are kept. A ref whose name cannot be
     * mapped is logged and kept, since the loop continues before reaching the removal check.
     * Removal goes through the iterator, so the returned set is the same set the store handed out,
     * edited in place.
     */
    public static Set filterValidRefs(RefStore refs) {
        final Set<StoreRef> storeRefs = refs.getRefs(true);

        final Iterator<StoreRef> iterator = storeRefs.iterator();
        while (iterator.hasNext()) {
            final StoreRef storeRef = iterator.next();
            final StoreKey key = refs.getKey(storeRef);

            final RefName refName;
            try {
                refName = RefMapper.toRefName(storeRef);
            } catch (ScanException e) {
                log.error(e.getMessage());
                continue;
            }
            final RefFilter refPattern = refName.getPattern();
            if (refPattern != null && !RefFilter.matches(new RefFilter(key.toString()), refPattern)) {
                iterator.remove();
            }
        }

        return storeRefs;
    }

    @Nullable
    public static RefName mapToRemoteRef(@NotNull RefName local, @NotNull RepoAccess access) {
        final PushTarget entry = RemoteConfig.fromRepo(access.getRepo(), access.getContext()).findUpstreamEntry(local);
        return entry != null ? entry.getTarget() : null;
    }

    /**
     * Null target removes tracking: the ref-store link is deleted when the source ref has a key,
     * and config tracking is cleared in every case. A server-ref target, or a target whose pattern
     * matches the source key, is written to the ref store and clears config tracking; any other
     * target is written as config tracking, but only if it exists among the collected refs. A ref
     * that maps to no store ref has a null key and always takes the config path.
     */
    public static void setUpstream(@NotNull RefName ref, @Nullable RefName targetRef, @NotNull Messages messages, @NotNull RepoAccess access) throws ScanException {
        final RemoteConfig remoteConfig = RemoteConfig.fromRepo(access.getRepo(), access.getContext());
        final StoreRef storeRef = RefMapper.toStoreRef(ref);
        final StoreKey sourceKey = storeRef != null ? remoteConfig.refStore.getKey(storeRef) : null;

        if (targetRef == null) {
            if (sourceKey != null) {
                try {
                    access.getRefWriter().delete(RefMapper.toStoreKey(ref));
                } catch (RepoException e) {
                    throw ExceptionMapper.toScanException(e);
                }
            }
            access.getConfigWriter().clear(ref);
            return;
        }

        final RefFilter pattern = targetRef.getPattern();
        if ((targetRef.isServerRef() && sourceKey != null) ||
                (sourceKey != null && pattern != null && RefFilter.matches(new RefFilter(sourceKey.toString()), pattern))) {
            try {
                access.getRefWriter().update(RefMapper.toStoreKey(ref), sourceKey, RefMapper.toStoreKey(targetRef));
            } catch (RepoException e) {
                throw ExceptionMapper.toScanException(e);
            }
            access.getConfigWriter().clear(ref);
        } else {
            final ArrayList refs = new ArrayList<>();
            // The same list is passed for both collector outputs, so the set checked below holds
            // every ref it collects.
            RefCollector.collect(null, refs, refs, access.getRepo().getSession());
            final RefSet refSet = RefSets.fromCollection(refs);
            if (!refSet.contains(targetRef)) {
                messages.warn("Could not configure tracking, as '" + targetRef.getShortName() + "' does not exist.");
            } else {
                access.getTrackingWriter().set(ref, targetRef, messages);
            }
        }
    }

    @Nullable
    public static RepoId findRepoId(@NotNull RemoteName remote, @NotNull Repo repo) {
        return readRepoId(remote, repo.getConfig());
    }

    @NotNull
    public static RepoId obtainRepoId(@NotNull RemoteName remote, @NotNull Repo repo) {
        final RepoConfig configReader = repo.getConfig();
        final RepoId repoId = readRepoId(remote, configReader);
        if (repoId != null) {
            return repoId;
        }

        final Set<RepoId> usedIds = new HashSet<>();
        for (RemoteIdEntry entry : (List<RemoteIdEntry>) RepoConfig.getRemoteIds(configReader)) {
            final RepoId usedId = readRepoId(new RefFilter(entry.getName()), configReader);
            if (usedId != null) {
                usedIds.add(usedId);
            }
        }

        // Check if ID is really unique
        RepoId newRepoId;
        do {
            newRepoId = new RepoId(digestToId(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)).getId().substring(0, 8));
        } while (usedIds.contains(newRepoId));

        writeRepoId(remote, newRepoId, configReader);
        configReader.save();
        return newRepoId;
    }

    @Nullable
    public static RemoteNode findEntryByUrl(@NotNull HttpUrl url, @NotNull RemoteConfig remoteConfig) {
        for (RemoteEntry remote : (List<RemoteEntry>) remoteConfig.getRemoteEntries()) {
            if (remote.getUrl().equals(url)) {
                return remote;
            }
        }
        for (TrackingRemote remote : (List<TrackingRemote>) remoteConfig.getRemoteRefs()) {
            if (remote.getUrl().equals(url)) {
                return remote;
            }
        }
        return null;
    }

    /**
     * List contents are copied, so later changes to the caller's lists do not reach this snapshot;
     * refStore is kept as passed.
     */
    private RemoteConfig(
            @Nullable RefName currentBranch,
            @NotNull List remoteEntries,
            @NotNull List branchEntries,
            @NotNull List remoteRefs,
            @NotNull List trackedBranches,
            @NotNull RefStore refStore,
            @Nullable RefDb repoInfo,
            boolean pushToSameBranch,
            @Nullable RemoteEntry defaultPushRemote) {
        this.currentBranch = currentBranch;
        this.repoInfo = repoInfo;
        this.pushToSameBranch = pushToSameBranch;
        this.defaultPushRemote = defaultPushRemote;

        this.remoteEntries = new ArrayList<>(remoteEntries);
        this.branchEntries = new ArrayList<>(branchEntries);
        this.remoteRefs = new ArrayList<>(remoteRefs);
        this.trackedBranches = new ArrayList<>(trackedBranches);
        this.refStore = refStore;
    }

    @Nullable
    public RefName getCurrentBranch() {
        return currentBranch;
    }

    /**
     * Read-only view: callers can see the entries but cannot change the snapshot's list.
     */
    public List getRemoteEntries() {
        return Collections.unmodifiableList(remoteEntries);
    }

    /**
     * Matches the name "origin" exactly; null when that remote is absent or had no url.
     */
    @Nullable
    public RemoteEntry getOriginRemote() {
        for (RemoteEntry remote : remoteEntries) {
            if ("origin".equals(remote.getName())) {
                return remote;
            }
        }
        return null;
    }

    public List getRemoteRefs() {
        return Collections.unmodifiableList(remoteRefs);
    }

    @Nullable
    public RemoteEntry findRemoteForRepo(RemoteName remote) {
        for (RemoteEntry remoteEntry : remoteEntries) {
            if (remote.getName().equals(remoteEntry.getName())) {
                return remoteEntry;
            }
        }
        return null;
    }

    @Nullable
    public RemoteEntry findRemoteById(@NotNull String remoteId) {
        for (RemoteEntry remoteEntry : remoteEntries) {
            if (Objects.equals(remoteId, remoteEntry.getId())) {
                return remoteEntry;
            }
        }
        return null;
    }

    @Nullable
    public BranchEntry findBranchEntry(BranchRef branch) {
        for (BranchEntry branchEntry : branchEntries) {
            if (branchEntry.getBranch().equals(branch)) {
                return branchEntry;
            }
        }
        return null;
    }

    /**
     * Scans the filtered store refs for an equal name; if mapping throws before a match is found,
     * the error is logged and false is returned.
     */
    public boolean hasRemoteRef(@NotNull RefName remoteRefName) {
        boolean found = false;
        try {
            final Set<StoreRef> storeRefs = filterValidRefs(refStore);
            for (StoreRef storeRef : storeRefs) {
                if (RefMapper.toRefNameUnchecked(storeRef).equals(remoteRefName)) {
                    found = true;
                    break;
                }
            }
        } catch (ScanException e) {
            log.error(e.getMessage());
        }
        return found;
    }

    @Nullable
    public ServerRefEntry findTrackedBranch(RefName branch) {
        for (ServerRefEntry trackedBranch : trackedBranches) {
            if (trackedBranch.getBranch().equals(branch)) {
                return trackedBranch;
            }
        }
        return null;
    }

    @Nullable
    public PushTarget findUpstreamEntry(RefName branch) {
        for (BranchEntry branchEntry : branchEntries) {
            if (branchEntry.getBranch().equals(branch)) {
                return branchEntry;
            }
        }

        for (ServerRefEntry trackedBranch : trackedBranches) {
            if (trackedBranch.getBranch().equals(branch)) {
                return trackedBranch;
            }
        }

        return null;
    }

    /**
     * Any node that is not a TrackingRemote is cast to RemoteEntry; the result is a new list each
     * time.
     */
    public List getEntriesFor(@NotNull RemoteNode remote) {
        return remote instanceof TrackingRemote
                ? new ArrayList<>(getTrackedBranchesFor((TrackingRemote) remote))
                : new ArrayList<>(getBranchesFor((RemoteEntry) remote));
    }

    @Nullable
    public TrackingRemote findRemoteRef(String name) {
        for (TrackingRemote remoteRef : remoteRefs) {
            if (name.equals(remoteRef.getName())) {
                return remoteRef;
            }
        }
        return null;
    }

    @NotNull
    public RefStore getRefStore() {
        return refStore;
    }

    @Nullable
    public RefDb getRepoInfo() {
        return repoInfo;
    }

    @Nullable
    public RefName getUpstreamBranch(@NotNull RefName ref) {
        final PushTarget entry = findUpstreamEntry(ref);
        return entry != null ? entry.getTarget() : null;
    }

    @Nullable
    public RefName getRemoteBranch(@NotNull RefName branch, @Nullable RemoteName preferredRemoteName, boolean preferKeys) {
        RemoteEntry remote = null;

        // First try the branch entry
        final BranchEntry entry = findBranchEntry(branch);
        if (entry != null) {
            remote = entry.getRemote();
        }

        if (remote == null) {
            // Then try the preferred remote
            if (preferredRemoteName != null) {
                remote = findRemoteForRepo(preferredRemoteName);
            }

            // Then fall back to "origin"
            if (remote == null) {
                remote = getOriginRemote();
            }
            if (remote == null) {
                return null;
            }
        }

        // Try to map branch to upstream
        RefName target = entry != null ? entry.getUpstream() : null;

        // Then fallback to configured fetch-specs
        if (target == null) {
            target = mapToRemoteRef(branch, remote);
        }

        // Unless keys are preferred, map to the remote's URL name
        if (target != null && !preferKeys) {
            target = RefName.remoteBranch(remote.getUrlName(), target.getBranchName());
        }
        return target;
    }

    @Nullable
    public PushPlan getPushTargets(@NotNull RefName branch, @Nullable RemoteName preferredRemoteName, boolean includeWildcard, boolean preferKeys) {
        final BranchEntry entry = findBranchEntry(branch);
        if (entry != null && entry.isDisabled()) {
            return null;
        }

        RemoteEntry remote = null;
        final RemoteEntry pushRemote = entry != null ? entry.getPushRemote() : null;
        log.debug("Raw push remote: " + (pushRemote != null ? pushRemote.getName() : "<null>"));
        final RemoteEntry fetchRemote = entry != null ? entry.getRemote() : null;

        // Use pushDefault if no push remote is configured
        if (pushRemote == null) {
            remote = defaultPushRemote;
            log.debug("Push remote (after applying default): " + (remote != null ? remote.getName() : "<null>"));
        }

        // Then try pushRemote of current branch
        if (remote == null) {
            remote = pushRemote;
        }

        // Then fetch remote of current branch
        if (remote == null) {
            remote = fetchRemote;
        }

        // Then try to find remote by name
        if (remote == null) {
            if (preferredRemoteName != null) {
                remote = findRemoteForRepo(preferredRemoteName);
            }

            // Then fall back to "origin"
            if (remote == null) {
                remote = getOriginRemote();
            }

            if (remote == null) {
                log.debug("No remote entry");
                return null;
            }
        }
        log.debug("Remote entry: " + remote.getName());

        // Try configured push refspecs
        final List<RefName> targets = new ArrayList<>();
        for (RefSpec pushRef : (List<RefSpec>) remote.getPushSpecs()) {
            final RefName target = pushRef.mapToRemote(branch);
            if (target != null) {
                targets.add(target);
                // With the option on, the first direct target ends the whole scan, including the
                // wildcard check for this spec.
                if (onlyToFirstMatchingTarget.getValue()) {
                    break;
                }
            }

            // Without includeWildcard, only direct mappings of the branch count.
            if (!includeWildcard) {
                continue;
            }

            // If push of all refs is arranged for by refspec, add it
            final RefName anyBranch = pushRef.mapToRemote(RefName.WILDCARD);
            if (anyBranch != null) {
                targets.add(anyBranch);
                if (onlyToFirstMatchingTarget.getValue()) {
                    break;
                }
            }
        }
        log.debug("Raw targets: " + targets);

        // Without matching push refspecs, fall back to the same branch or the upstream
        if (targets.isEmpty()) {
            if (pushToSameBranch) {
                // Returns early with one target, for example branch "feature" on a remote becomes
                // that remote's "feature" branch; with preferKeys the branch name itself is used
                // unchanged.
                final RefName sameBranch = preferKeys ? branch : RefName.remoteBranch(remote.getUrlName(), branch.getBranchName());
                log.debug("Targets (pushToSameBranchOnRemote): " + sameBranch);
                return new PushPlan(Collections.singletonList(sameBranch), remote);
            }
            // With no branch entry and no push.default fallback there is nothing to push to.
            if (entry == null) {
                log.debug("Targets (branchEntry == null): <null>");
                return null;
            }

            final RefName upRef = entry.getUpstream();
            if (upRef != null) {
                targets.add(upRef);
            }
        }

        // Unless keys are preferred, map the targets to the remote's URL name
        final List<RefName> mappedTargets;
        // Each target keeps only its branch name and is moved under the chosen remote's url name.
        if (!preferKeys) {
            mappedTargets = new ArrayList<>();
            for (RefName target : targets) {
                mappedTargets.add(RefName.remoteBranch(remote.getUrlName(), target.getBranchName()));
            }
        } else {
            mappedTargets = targets;
        }

        log.debug("Targets: " + mappedTargets);
        return new PushPlan(mappedTargets, remote);
    }

    @Nullable
    public RemoteEntry getDefaultPushRemote() {
        return defaultPushRemote;
    }

    @NotNull
    public RefName mapToServerRef(@NotNull RefName branch) throws ScanException {
        final RemoteName remoteName = branch.getRemoteName();
        final RemoteEntry entry = remoteName != null ? findRemoteForRepo(remoteName) : null;
        if (entry == null) {
            throw new ScanException("Could not determine remote-entry for '" + branch.getShortName() + "'.");
        }
        final RefName serverRef = mapToServerRefOf(branch, entry);
        if (serverRef == null) {
            throw new ScanException("Could not map '" + branch.getShortName() + "' to server-ref.");
        }
        return serverRef;
    }

    /**
     * Identity comparison works because each branch entry holds the same RemoteEntry instance that
     * create stored in the remote map.
     */
    private List getBranchesFor(@NotNull RemoteEntry remote) {
        final List<BranchEntry> result = new ArrayList<>();
        for (BranchEntry branchEntry : branchEntries) {
            if (branchEntry.getRemote() == remote) {
                result.add(branchEntry);
            }
        }
        return result;
    }

    /**
     * Entries are matched on their ref name against the remote's ref key.
     */
    private List getTrackedBranchesFor(TrackingRemote remote) {
        final List<ServerRefEntry> result = new ArrayList<>();
        for (ServerRefEntry trackedBranch : trackedBranches) {
            if (trackedBranch.getRefName().equals(remote.getRefKey())) {
                result.add(trackedBranch);
            }
        }
        return result;
    }

    @Nullable
    private static RefName mapToRemoteRef(@NotNull RefName ref, @NotNull RemoteEntry remote) {
        for (RefSpec fetchSpec : (List<RefSpec>) remote.getFetchSpecs()) {
            final RefName remoteRef = fetchSpec.mapToRemote(ref);
            if (remoteRef != null) {
                return remoteRef;
            }
        }
        return null;
    }

    @Nullable
    private static RefName mapToServerRefOf(@NotNull RefName branch, @NotNull RemoteEntry remote) {
        for (RefSpec fetchSpec : (List<RefSpec>) remote.getFetchSpecs()) {
            final RefName serverRef = fetchSpec.mapToLocal(branch);
            if (serverRef != null) {
                return serverRef;
            }
        }
        return null;
    }

    @Nullable
    private static RepoId readRepoId(@NotNull RemoteName remote, @NotNull ConfigReader configReader) {
        // The key is looked up as "norterexID", as create reads it (git config keys ignore case).
        final String id = configReader.getString("remote", remote.getName(), "norterexID");
        return id != null ? new RepoId(id) : null;
    }

    /**
     * Changes only the in-memory config; the caller must save, as obtainRepoId does.
     */
    private static void writeRepoId(@NotNull RemoteName remote, @NotNull RepoId id, @NotNull ConfigReader configReader) {
        configReader.setString("remote", remote.getName(), "norterexID", id.toString());
    }

    /**
     * One RefSpec per definition, in order; create uses it for both fetch and push definitions.
     */
    private static List parseFetchSpecs(String[] fetchDefs) {
        final List<RefSpec> result = new ArrayList<>();
        for (String item : fetchDefs) {
            result.add(RefSpec.parse(item));
        }
        return result;
    }

    @Nullable
    private static RemoteEntry findRemoteEntry(@Nullable String remoteName, @NotNull Map<String, RemoteEntry> entries) {
        if (remoteName == null) {
            return null;
        }

        final RemoteEntry entry = entries.get(remoteName);
        if (entry == null) {
            log.error("Could not find remote entry for '" + remoteName + "'");
        }
        return entry;
    }

    @NotNull
    private static EntryType digestToId(byte[] bytes) {
        final MessageDigest digest = RepoSession.newDigest();
        digest.update(bytes);

        return EntryTypes.fromDigest(digest.digest());
    }
}
