package com.miratra.q.core.prop;

/**
 * An {@link IntOptionBuilder} for step counts.
 */
public class StepOptionBuilder extends IntOptionBuilder {
}
