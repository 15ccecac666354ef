package com.miratra.q.core.prop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a boolean program property: its key, alternate keys and default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.TYPE_USE})
public @interface QPropDescB {
  // Kept at run time and allowed on type uses, because BooleanProp reads it from the superclass
  // type by reflection.
  String key();

  String[] alternates() default {};

  boolean def();

  String desc();

  boolean needsRestart() default true;
}
