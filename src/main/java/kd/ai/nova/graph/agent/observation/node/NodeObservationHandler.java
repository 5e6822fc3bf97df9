/*
 * Logs the end of each agent node observation: a debug line when the node completes and a warning
 * when it fails, each naming the agent and the node. Micrometer offers a context to onStop and
 * onError only when supportsContext accepts it, so only NodeObservationContext instances arrive
 * here. The handler records no metrics and keeps no state.
 */
package kd.ai.nova.graph.agent.observation.node;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observation Handler for agent node lifecycle events.
 *
 * <p>Logs node completion and error events via SLF4J.</p>
 */
public class NodeObservationHandler implements ObservationHandler<NodeObservationContext> {

    private static final Logger logger = LoggerFactory.getLogger(NodeObservationHandler.class);

    @Override
    public void onStop(NodeObservationContext context) {
        logger.debug("Agent node completed for agent '{}', node '{}'",
                context.getAgentName(), context.getNodeName());
    }

    @Override
    public void onError(NodeObservationContext context) {
        logger.warn("Agent node failed for agent '{}', node '{}'",
                context.getAgentName(), context.getNodeName());
    }

    @Override
    public boolean supportsContext(Observation.Context context) {
        return context instanceof NodeObservationContext;
    }
}
