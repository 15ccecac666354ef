package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The name of a remote, as in remote.NAME; subclasses name other things. Two names are equal when
 * their classes and texts are.
 */
public class RemoteName implements Ref {
  private final String name;

  public RemoteName(@NotNull String name) {
    this.name = name;
  }

  @Override
  @NotNull
  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    // Comparing classes keeps a RemoteName from equalling a subclass with the same text, such as
    // RemoteIdEntry.
    return o != null && o.getClass() == getClass() && name.equals(((RemoteName)o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
