package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The addresses of Bitbucket Cloud.
 */
public final class Endpoints {
    private Endpoints() {
    }

    @NotNull
    public static String apiUrl() {
        // Uses API version 2.0 on the api subdomain. Paths are appended after the trailing slash.
        return "https://api." + BitbucketRepo.HOST + "/2.0/";
    }

    @NotNull
    public static String webUrl() {
        return "https://" + BitbucketRepo.HOST + "/";
    }

    /**
     * Where a user makes an access token.
     */
    @NotNull
    public static String tokenUrl() {
        return webUrl() + "account/settings/app-passwords/";
    }
}
