package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Hears that a hosting provider's pull requests or comments changed.
 */
public interface ProviderListener {
    /**
     * Names the provider, so one listener can serve several providers.
     */
    void notifyChanged(@NotNull AbstractHostingProvider provider);
}
