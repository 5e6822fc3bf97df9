/*
 * Marks conventions that describe agent tool call observations. Its default supportsContext
 * accepts only AgentToolObservationContext, so Micrometer uses a matching convention for tool
 * observations and ignores it for every other context type.
 */
package kd.ai.nova.graph.agent.observation.tool;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;

/**
 * Observation Convention for agent tool call lifecycle.
 *
 * <p>Defines how {@link AgentToolObservationContext} is mapped to observation
 * names and key-values for metrics/tracing.</p>
 */
public interface AgentToolObservationConvention extends ObservationConvention<AgentToolObservationContext> {

    @Override
    default boolean supportsContext(Observation.Context context) {
        return context instanceof AgentToolObservationContext;
    }
}
