package com.miratra.q.core.prop;

import java.lang.reflect.AnnotatedType;

import norterex.PropertyLookup;

/**
 * A boolean property described by {@link QPropDescB} on its class or on its class's superclass
 * type; the value is read anew on every call.
 */
public abstract class BooleanProp {
  private final QPropDescB desc;

  protected BooleanProp() {
    // The annotation may sit on the class itself or on its extends clause, as in new
    // @QPropDescB(...) BooleanProp() {}.
    QPropDescB desc = getClass().getAnnotation(QPropDescB.class);
    // A class with no annotation up to BooleanProp fails at construction, not at its first
    // getValue.
    for (Class type = getClass(); desc == null && type != BooleanProp.class; type = type.getSuperclass()) {
      AnnotatedType superType = type.getAnnotatedSuperclass();
      desc = superType.getAnnotation(QPropDescB.class);
    }
    if (desc == null) {
      throw new IllegalStateException(getClass() + " has no @QPropDescB");
    }
    this.desc = desc;
  }

  public boolean getValue() {
    return PropertyLookup.getBoolean(desc.key(), desc.def(), desc.alternates());
  }
}
