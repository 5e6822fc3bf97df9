/*
 * Marks conventions that describe agent node observations. Its default supportsContext accepts
 * only NodeObservationContext, so Micrometer applies such a convention to node observations and
 * skips it for every other context.
 */
package kd.ai.nova.graph.agent.observation.node;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;

/**
 * Observation Convention for agent node lifecycle.
 *
 * <p>Defines how {@link NodeObservationContext} is mapped to observation
 * names and key-values for metrics/tracing.</p>
 */
public interface NodeObservationConvention extends ObservationConvention<NodeObservationContext> {

    @Override
    default boolean supportsContext(Observation.Context context) {
        return context instanceof NodeObservationContext;
    }
}
