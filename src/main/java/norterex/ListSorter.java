package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ListSorter {
  private ListSorter() {
  }

  /**
   * Sorts a list in place by natural order; any other collection has no order to change.
   */
  public static void sort(@NotNull Collection collection) {
    // A collection that is not a list is left as it is, without an error.
    if (collection instanceof List) {
      // Elements must be mutually comparable, or this throws ClassCastException.
      Collections.sort((List)collection);
    }
  }

  /**
   * A sorted copy of the collection.
   */
  @NotNull
  public static List sort(@NotNull Collection collection, @NotNull Comparator comparator) {
    // Same as sorted; the collection itself is not changed.
    return sorted(collection, comparator);
  }

  @NotNull
  public static List sorted(@NotNull Collection collection, @NotNull Comparator comparator) {
    List list = new ArrayList(collection);
    list.sort(comparator);
    return list;
  }

  @NotNull
  public static List sortedCopy(@NotNull Collection collection) {
    List list = new ArrayList(collection);
    Collections.sort(list);
    return list;
  }
}
