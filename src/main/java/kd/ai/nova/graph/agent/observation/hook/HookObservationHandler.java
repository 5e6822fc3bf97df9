/*
 * Logs the end of skill-hook observations. Micrometer routes only HookObservationContext instances
 * here via supportsContext, then calls onStop on completion and onError on failure. It writes log
 * lines only and records no metrics.
 */
package kd.ai.nova.graph.agent.observation.hook;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HookObservationHandler implements ObservationHandler<HookObservationContext> {

    private static final Logger logger = LoggerFactory.getLogger(HookObservationHandler.class);

    @Override
    public void onStop(HookObservationContext context) {
        // The skill count is logged as 0 if it was never set on the context.
        logger.debug("Agent SkillHook completed for agent '{}', hook '{}', skillCount={}",
                context.getAgentName(), context.getHookName(), context.getSkillCount());
    }

    @Override
    public void onError(HookObservationContext context) {
        // The failure case logs at warn level and omits the skill count.
        logger.warn("Agent SkillHook failed for agent '{}', hook '{}'",
                context.getAgentName(), context.getHookName());
    }

    @Override
    public boolean supportsContext(Observation.Context context) {
        return context instanceof HookObservationContext;
    }
}
