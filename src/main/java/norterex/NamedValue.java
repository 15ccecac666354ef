package norterex;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value of a fixed set, the public static final fields of its class, known by its name.
 */
public abstract class NamedValue {
  private final String name;

  protected NamedValue(@NotNull String name) {
    this.name = name;
  }

  @NotNull
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * The constant of type whose name is name, or null if there is none.
   */
  @Nullable
  public static NamedValue parse(@Nullable String name, @NotNull Class type) {
    // getFields gives only public fields, including inherited ones.
    for (Field field : type.getFields()) {
      // Only static fields whose declared type is type or a subtype of it are read, since they
      // need no instance.
      if (Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
        try {
          NamedValue value = (NamedValue)field.get(null);
          // A null field is skipped, and a null name never matches.
          if (value != null && value.name.equals(name)) {
            return value;
          }
        }
        catch (IllegalAccessException e) {
          // Rethrown unchecked, so callers need not handle it.
          throw new IllegalStateException(e);
        }
      }
    }
    return null;
  }
}
