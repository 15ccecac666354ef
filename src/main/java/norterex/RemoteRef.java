package norterex;

/**
 * A remote of the config (RemoteEntry) as a Ref.
 */
public interface RemoteRef extends Ref {
}
