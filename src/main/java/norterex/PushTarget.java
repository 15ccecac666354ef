package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * An entry that gives a ref's upstream.
 */
public interface PushTarget extends UpstreamEntry {
  /**
   * Narrows the upstream's type to RefName; null when there is none.
   */
  @Override
  @Nullable
  RefName getTarget();
}
