/*
 * Keeps one hosting configuration for each pair of repository and provider, in a concurrent map
 * whose keys are two-element lists.
 */
package norterex;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The hosting configuration of each repository and provider.
 */
public class ConfigurationStore {
    private final Map<List<Object>, HostingConfiguration> configurations = new ConcurrentHashMap<>();

    @Nullable
    public HostingConfiguration get(@NotNull RepositoryKey key, @NotNull AbstractHostingProvider provider) {
        // List.of builds a new key on each call, and lookups still find the entry because list
        // equality compares the elements, so the key and provider must have consistent equals and
        // hashCode.
        return configurations.get(List.of(key, provider));
    }

    /**
     * A null configuration removes the stored one.
     */
    public void put(@NotNull RepositoryKey key, @NotNull AbstractHostingProvider provider, @Nullable HostingConfiguration configuration) {
        // ConcurrentHashMap rejects null values, so a null configuration is turned into a removal.
        if (configuration == null) {
            configurations.remove(List.of(key, provider));
        }
        else {
            configurations.put(List.of(key, provider), configuration);
        }
    }
}
