package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What RemoteConfig tells of the repository's ref database: the kind of its ref storage.
 */
public interface RefDb {
  @NotNull
  static RefDb of(@NotNull StateKind kind) {
    // A StateKind is itself a RefDb, so the kind is returned as is.
    return kind;
  }
}
