/*
 * Copy-on-write, so fireChanged loops over a snapshot and listeners added or removed meanwhile
 * don't affect that loop.
 */
package norterex;

import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * The listeners of a hosting provider.
 */
public final class ListenerList extends CopyOnWriteArrayList<ProviderListener> {
    public void fireChanged(@NotNull AbstractHostingProvider provider) {
        for (ProviderListener listener : this) {
            listener.notifyChanged(provider);
        }
    }
}
