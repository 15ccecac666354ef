package norterex;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.RefSpec;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The remote-tracking refs of a repository, each under the key of the remote whose fetch specs
 * lead to it (refs of no remote are left out).
 */
public final class RefStore {
  private final List<RemoteMapping> remotes;
  /**
   * Only refs that some kept remote's fetch specs lead to; filled once by of.
   */
  private final Map<StoreRef, Ref> refs = new HashMap<>();

  private RefStore(@NotNull List<RemoteMapping> remotes) {
    this.remotes = remotes;
  }

  @NotNull
  public static RefStore empty() {
    // No remotes, so getKey gives null for every ref.
    return new RefStore(Collections.emptyList());
  }

  /**
   * Reads the remotes that have a URL (only the one of key, unless null) and their refs.
   */
  @NotNull
  public static RefStore of(@NotNull OpenRepo repo, @Nullable StoreKey key, @NotNull StoreMode mode) throws IOException, URISyntaxException {
    List<RemoteMapping> remotes = new ArrayList<>();
    Config config = repo.getConfig().config;
    for (String name : config.getSubsections("remote")) {
      RemoteMapping remote = new RemoteMapping(config, name);
      // Remotes without a URL are skipped, so their refs get no key and are left out.
      if (!remote.getURIs().isEmpty() && (key == null || key.equals(remote.getKey()))) {
        remotes.add(remote);
      }
    }
    RefStore store = new RefStore(remotes);
    // Remotes come first, since getKey needs them to sort the refs.
    for (Ref ref : repo.repository.getRefDatabase().getRefsByPrefix(Constants.R_REMOTES)) {
      StoreRef storeRef = new StoreRef(ref.getName());
      // Refs that no fetch spec leads to are dropped.
      if (store.getKey(storeRef) != null) {
        store.refs.put(storeRef, ref);
      }
    }
    return store;
  }

  @NotNull
  public Collection<RemoteMapping> getAll() {
    return remotes;
  }

  /**
   * A new set of the refs; without symbolic refs (such as origin/HEAD) unless withSymbolic.
   */
  @NotNull
  public Set<StoreRef> getRefs(boolean withSymbolic) {
    Set<StoreRef> result = new HashSet<>();
    for (Map.Entry<StoreRef, Ref> entry : refs.entrySet()) {
      if (withSymbolic || !entry.getValue().isSymbolic()) {
        result.add(entry.getKey());
      }
    }
    return result;
  }

  /**
   * The key of the remote whose fetch specs lead to the ref, or null.
   */
  @Nullable
  public StoreKey getKey(@NotNull StoreRef ref) {
    // First match wins, in the config's remote order; a ref that two remotes lead to goes to the
    // first.
    for (RemoteMapping remote : remotes) {
      for (RefSpec spec : remote.getFetchRefSpecs()) {
        // A spec without destination leads to no local ref, so it is skipped.
        if (spec.getDestination() != null && spec.matchDestination(ref.getName())) {
          return remote.getKey();
        }
      }
    }
    return null;
  }

  /**
   * What a symbolic ref points to; any other ref itself.
   */
  @NotNull
  public StoreRef resolve(@NotNull StoreRef ref) {
    Ref found = refs.get(ref);
    // isBranchRef is true only for symbolic refs the store holds, so found is never null when its
    // target is read.
    return isBranchRef(ref) ? new StoreRef(found.getTarget().getName()) : ref;
  }

  /**
   * Whether the ref is a symbolic ref of the store, pointing to a branch.
   */
  public boolean isBranchRef(@NotNull StoreRef ref) {
    Ref found = refs.get(ref);
    // A ref the store does not hold counts as not symbolic.
    return found != null && found.isSymbolic();
  }
}
