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
        String name = RefName.parse(ref.getName()).getShortName();
        // 5 is the length of "refs/"; other names come back as getShortName gives them.
        return name.startsWith("refs/") ? name.substring(5) : name;
    }
}
