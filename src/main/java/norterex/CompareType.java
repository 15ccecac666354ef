/*
 * Fixed set of comparison modes, each with a short name passed to NamedValue and a human-readable
 * description.
 */
package norterex;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CompareType extends NamedValue {
  public static final CompareType HEAD_VS_INDEX = new CompareType("index-vs-head", "HEAD vs. Index");
  public static final CompareType WORKING_TREE_VS_INDEX = new CompareType("working-tree-vs-index", "Index vs. Working Tree");
  /**
   * Lookup list used when a stored short name is read back; it is unmodifiable.
   */
  public static final List VALUES = Collections.unmodifiableList(Arrays.asList(new CompareType[]{WORKING_TREE_VS_INDEX, HEAD_VS_INDEX}));
  private final String description;

  private CompareType(String shortName, String description) {
    super(shortName);
    this.description = description;
  }

  public String getDescription() {
    return description;
  }
}
