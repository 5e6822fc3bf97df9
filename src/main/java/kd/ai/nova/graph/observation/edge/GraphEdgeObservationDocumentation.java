/*
 * Declares the GRAPH_EDGE observation for Micrometer's documentation support and names
 * DefaultGraphEdgeObservationConvention as its default convention. The nested key-name enums are
 * what the convention passes to KeyValue.of, so changing a key string here changes the emitted tag.
 */
package kd.ai.nova.graph.observation.edge;

import io.micrometer.common.docs.KeyName;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;
import io.micrometer.observation.docs.ObservationDocumentation;

/**
 * Documentation of the observation for graph edges.
 */
public enum GraphEdgeObservationDocumentation implements ObservationDocumentation {

    /**
     * The observation for a single graph edge.
     */
    GRAPH_EDGE {
        @Override
        public Class<? extends ObservationConvention<? extends Observation.Context>> getDefaultConvention() {
            return DefaultGraphEdgeObservationConvention.class;
        }

        @Override
        public KeyName[] getLowCardinalityKeyNames() {
            return LowCardinalityKeyNames.values();
        }

        @Override
        public KeyName[] getHighCardinalityKeyNames() {
            return HighCardinalityKeyNames.values();
        }
    };

    /**
     * Low-cardinality key names for edge observations.
     */
    public enum LowCardinalityKeyNames implements KeyName {

        /** The edge name, which is its source node ID. */
        GRAPH_EDGE_NAME {
            @Override
            public String asString() {
                return "graph.edge.name";
            }
        }
    }

    /**
     * High-cardinality key names for edge observations.
     */
    public enum HighCardinalityKeyNames implements KeyName {

        /** The node the edge leads to, known once the edge is resolved. */
        NEXT_NODE {
            @Override
            public String asString() {
                return "graph.edge.nextNode";
            }
        }
    }
}
