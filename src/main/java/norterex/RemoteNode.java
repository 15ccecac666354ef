package norterex;

/**
 * A remote that RemoteConfig lists: a remote of the config (RemoteEntry) or a remote whose
 * remote-tracking refs the ref store holds (TrackingRemote).
 */
public interface RemoteNode {
}
