package com.miratra.q.core.prop;

/**
 * Another name for {@link BooleanProp}.
 */
public abstract class BooleanProperty extends BooleanProp {
}
