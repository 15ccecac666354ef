package norterex;

import org.jetbrains.annotations.NotNull;

public final class RefUtils {
    private RefUtils() {
    }

    /**
     * The name without refs/heads/, refs/remotes/ or refs/: "pulls/7" for refs/pulls/7.
     */
    @NotNull
    public static String shortName(@NotNull GitRef ref) {
        return RefName.parse(ref.getName()).getShortName();
    }
}
