package com.miratra.q.core.prop;

import norterex.PropertyLookup;

/**
 * Builds an int property's value from the {@link QPropDescI} on the superclass type of an
 * anonymous subclass: {@code new @QPropDescI(...) IntOptionBuilder() {}.build()}.
 */
public class IntOptionBuilder {
  public int build() {
    // Only the direct superclass type is read, unlike BooleanProp. A named subclass without the
    // annotation on its extends clause throws here.
    QPropDescI desc = getClass().getAnnotatedSuperclass().getAnnotation(QPropDescI.class);
    if (desc == null) {
      throw new IllegalStateException(getClass() + " has no @QPropDescI");
    }
    // The value is looked up anew on every build call.
    return PropertyLookup.getInt(desc.key(), 0, desc.max(), desc.def(), desc.alternates());
  }
}
