/*
 * Helpers for building new lists; no method changes its inputs.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ListUtils {
  private ListUtils() {
  }

  @NotNull
  public static List concat(@NotNull List[] lists) {
    // Keeps the lists' order and any duplicates; an empty array gives an empty list.
    List result = new ArrayList();
    for (List list : lists) {
      result.addAll(list);
    }
    return result;
  }

  @NotNull
  public static List sorted(@NotNull Collection collection, @NotNull Comparator comparator) {
    // Returns a sorted copy and leaves the collection as it was.
    return ListSorter.sorted(collection, comparator);
  }
}
