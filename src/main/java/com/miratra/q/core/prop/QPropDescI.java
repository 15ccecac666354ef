package com.miratra.q.core.prop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an int program property: its key, alternate keys, default and upper bound.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.TYPE_USE})
public @interface QPropDescI {
  String key();

  String[] alternates() default {};

  int def();

  // When no max is given, Integer.MAX_VALUE is what IntOptionBuilder passes as the bound.
  int max() default Integer.MAX_VALUE;

  String desc();
}
