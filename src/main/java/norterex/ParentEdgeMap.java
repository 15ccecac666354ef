/*
 * Maps keys to sets of values, keeping keys in first-put order and each key's values in insertion
 * order.
 */
package norterex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A map from keys to sets of values.
 */
public final class ParentEdgeMap {
    private final Map<Object, Set> map = new LinkedHashMap<>();

    @NotNull
    public static ParentEdgeMap create() {
        return new ParentEdgeMap();
    }

    public void put(@NotNull Object key, @NotNull Object value) {
        // A value put twice under one key is kept once.
        map.computeIfAbsent(key, k -> new LinkedHashSet()).add(value);
    }

    @NotNull
    public Set get(@NotNull Object key) {
        // A missing key gives the shared empty set, which cannot be changed and is not stored.
        return map.getOrDefault(key, Collections.emptySet());
    }

    @NotNull
    public Set keySet() {
        // The map's live key view, so later puts show up in it.
        return map.keySet();
    }
}
