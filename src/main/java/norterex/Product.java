/*
 * Keeps the product's name in one static field, which stays NorteRex until init sets it from its
 * first argument.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The product's identity, set once at start.
 */
public final class Product {
  private static String name = "NorteRex";

  private Product() {
  }

  public static void init(@NotNull String name, @NotNull String title, @NotNull String supportEmail,
      @NotNull String salesEmail, @NotNull String vendor, @NotNull String vendorId) {
    Product.name = name;
  }

  @NotNull
  public static String getName() {
    return name;
  }
}
