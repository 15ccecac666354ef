package norterex;

/**
 * How the nodes of a hosting provider are shown.
 */
public final class RemoteSettings {
    /**
     * A single shared instance with no fields, so all uses see the same settings.
     */
    public static final RemoteSettings DEFAULT = new RemoteSettings();
}
