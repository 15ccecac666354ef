/*
 * Three pull strategies identified by short names; the private constructor prevents any other
 * instances.
 */
package norterex;

public class PullMode extends NamedValue {
  public static final PullMode MERGE = new PullMode("merge");
  public static final PullMode MERGE_COMMIT = new PullMode("merge-commit");
  public static final PullMode REBASE = new PullMode("rebase");

  private PullMode(String value) {
    super(value);
  }
}
