/*
 * Carries the agent name and node name of one agent node execution through a Micrometer
 * observation. The node convention reads them to build the contextual name and tags, and the node
 * handler reads them for its log lines. Instances come from the builder, which collects both names
 * and passes them to the package-private constructor; both fields are final afterwards.
 */
package kd.ai.nova.graph.agent.observation.node;

import io.micrometer.observation.Observation;

/**
 * Observation Context for an agent node execution.
 *
 * <p>Captures the agent name and node name of a single agent node invocation.</p>
 */
public class NodeObservationContext extends Observation.Context {

    private final String agentName;
    private final String nodeName;

    NodeObservationContext(String agentName, String nodeName) {
        this.agentName = agentName;
        // A missing node name is stored as unknown, while a null agent name is kept as null, so
        // readers of the agent name must still handle null.
        this.nodeName = nodeName != null ? nodeName : "unknown";
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAgentName() {
        return agentName;
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * Builder for {@link NodeObservationContext}.
     */
    public static final class Builder {

        private String agentName;
        private String nodeName;

        private Builder() {
        }

        public Builder agentName(String agentName) {
            this.agentName = agentName;
            return this;
        }

        public Builder nodeName(String nodeName) {
            this.nodeName = nodeName;
            return this;
        }

        public NodeObservationContext build() {
            return new NodeObservationContext(this.agentName, this.nodeName);
        }
    }
}
