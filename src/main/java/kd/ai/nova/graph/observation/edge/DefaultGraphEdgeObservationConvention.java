/*
 * Supplies the default name, contextual name and tags for graph edge observations. The edge name is
 * a low-cardinality tag; the next node is added as a high-cardinality tag once afterEdge has set
 * it, so it appears on the tags computed at stop.
 */
package kd.ai.nova.graph.observation.edge;

import io.micrometer.common.KeyValue;
import io.micrometer.common.KeyValues;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;

import kd.ai.nova.graph.observation.edge.GraphEdgeObservationDocumentation.HighCardinalityKeyNames;
import kd.ai.nova.graph.observation.edge.GraphEdgeObservationDocumentation.LowCardinalityKeyNames;

/**
 * Default convention for {@link GraphEdgeObservationContext}.
 *
 * <ul>
 *   <li>Observation name: {@code "nova.graph.edge"}</li>
 *   <li>Contextual name: {@code "graph_edge {edgeName}"}</li>
 *   <li>Low-cardinality key values: {@code graph.edge.name}</li>
 *   <li>High-cardinality key values: {@code graph.edge.nextNode}, once known</li>
 * </ul>
 */
public class DefaultGraphEdgeObservationConvention implements ObservationConvention<GraphEdgeObservationContext> {

    /** The default observation name. */
    public static final String DEFAULT_NAME = "nova.graph.edge";

    private static final String NONE = "none";

    private final String name;

    public DefaultGraphEdgeObservationConvention() {
        this(DEFAULT_NAME);
    }

    public DefaultGraphEdgeObservationConvention(String name) {
        this.name = name;
    }

    @Override
    public boolean supportsContext(Observation.Context context) {
        return context instanceof GraphEdgeObservationContext;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getContextualName(GraphEdgeObservationContext context) {
        return "graph_edge " + context.getGraphEdgeName();
    }

    @Override
    public KeyValues getLowCardinalityKeyValues(GraphEdgeObservationContext context) {
        return KeyValues.of(KeyValue.of(LowCardinalityKeyNames.GRAPH_EDGE_NAME,
                context.getGraphEdgeName() != null ? context.getGraphEdgeName() : NONE));
    }

    @Override
    public KeyValues getHighCardinalityKeyValues(GraphEdgeObservationContext context) {
        if (context.getNextNode() == null) {
            return KeyValues.empty();
        }
        return KeyValues.of(KeyValue.of(HighCardinalityKeyNames.NEXT_NODE, context.getNextNode()));
    }
}
