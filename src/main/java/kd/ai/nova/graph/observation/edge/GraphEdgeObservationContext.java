/*
 * Carries one graph edge through a Micrometer observation: the edge's name (its source node), the
 * graph state it was resolved on, and the next node, which is known only once the edge has been
 * resolved and is set then.
 */
package kd.ai.nova.graph.observation.edge;

import io.micrometer.observation.Observation;

import java.util.Map;

/**
 * Observation Context for a graph edge.
 */
public class GraphEdgeObservationContext extends Observation.Context {

    private final String graphEdgeName;
    private final Map<String, Object> state;
    private String nextNode;

    GraphEdgeObservationContext(String graphEdgeName, Map<String, Object> state, String nextNode) {
        this.graphEdgeName = graphEdgeName;
        this.state = state;
        this.nextNode = nextNode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getGraphEdgeName() {
        return graphEdgeName;
    }

    public String getNextNode() {
        return nextNode;
    }

    public void setNextNode(String nextNode) {
        this.nextNode = nextNode;
    }

    /**
     * Builder for {@link GraphEdgeObservationContext}.
     */
    public static final class Builder {

        private String graphEdgeName;
        private Map<String, Object> state;
        private String nextNode;

        private Builder() {
        }

        public Builder graphEdgeName(String graphEdgeName) {
            this.graphEdgeName = graphEdgeName;
            return this;
        }

        public Builder state(Map<String, Object> state) {
            this.state = state;
            return this;
        }

        public Builder nextNode(String nextNode) {
            this.nextNode = nextNode;
            return this;
        }

        public GraphEdgeObservationContext build() {
            return new GraphEdgeObservationContext(this.graphEdgeName, this.state, this.nextNode);
        }
    }
}
