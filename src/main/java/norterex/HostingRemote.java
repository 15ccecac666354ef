package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A remote of a repository that lies on a hosting service, with the hosted repository as target.
 */
public final class HostingRemote {
    /**
     * Both fields are fixed. findRemote matches by the name in this config.
     */
    private final RemoteEntry config;
    private final CommentTarget target;

    public HostingRemote(@NotNull RemoteEntry config, @NotNull CommentTarget target) {
        this.config = config;
        this.target = target;
    }

    @NotNull
    public RemoteEntry getConfig() {
        return config;
    }

    @NotNull
    public CommentTarget getTarget() {
        return target;
    }
}
