/*
 * Gives skill-hook conventions a default supportsContext that accepts only HookObservationContext,
 * so implementations supply just names and key values.
 */
package kd.ai.nova.graph.agent.observation.hook;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;

/**
 * 技能钩子约定接口
 */
public interface HookObservationConvention extends ObservationConvention<HookObservationContext> {

    @Override
    default boolean supportsContext(Observation.Context context) {
        return context instanceof HookObservationContext;
    }
}
