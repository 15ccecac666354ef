package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The objects a scan has read, the most recently used ones up to its size.
 */
class ObjectCache extends LinkedHashMap<Object, Object> {
  /** A cache that keeps nothing. */
  static final ObjectCache NONE = new ObjectCache(0);

  private final int size;

  ObjectCache(int size) {
    // true orders entries by access, so the eldest entry is the least recently used one.
    super(16, 0.75f, true);
    this.size = size;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
    // With size 0, every entry is dropped as soon as it is put.
    return size() > size;
  }
}
