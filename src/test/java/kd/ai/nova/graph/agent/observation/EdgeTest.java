/*
 * Runs a beforeEdge/afterEdge pair through AgentRun, with routing metadata in the state under
 * _edge_metadata, and checks the stopped edge observation and the counters. The edge name is the
 * only low-cardinality tag. The next node and the string form of each metadata entry, except the
 * duration, become high-cardinality tags. An operation name in the metadata makes the edge count
 * as an LLM call, with invocation, duration and token counters. A duration that is not a whole
 * number stops the counters after the invocation.
 */
package kd.ai.nova.graph.agent.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.micrometer.common.KeyValues;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.graph.observation.edge.GraphEdgeObservationContext;

import org.junit.jupiter.api.Test;

/** JOBS.md 6: edge observations, their tags and the LLM counters of a model-routed edge. */
class EdgeTest {

    /**
     * Filled by the handler that startRunWithEdgeHandler registers, one context each time an edge
     * stops.
     */
    private List<GraphEdgeObservationContext> stoppedEdges;

    private AgentRun startRunWithEdgeHandler() {
        AgentRun run = new AgentRun();
        // The handler is registered before start so that it sees every edge of this run.
        stoppedEdges = AgentRun.stoppedEdges();
        return run.start();
    }

    /**
     * The duration is typed Object so that tests can pass text: "300" gives a 300 duration, while
     * "300.5" leaves the duration and token counters out.
     */
    private static Map<String, Object> routingMetadata(Object durationMs) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("nova_ai.operation.name", "routing");
        metadata.put("nova_ai.system", "nova");
        metadata.put("nova_ai.response.model", "gpt-4o-mini");
        metadata.put("nova_ai.usage.input_tokens", 40);
        metadata.put("nova_ai.usage.output_tokens", 5);
        metadata.put("nova_ai.usage.total_tokens", 45);
        metadata.put("nova_ai.edge.duration_ms", durationMs);
        return metadata;
    }

    /**
     * beforeEdge takes only the source node; afterEdge adds the next node, which ends up in the
     * graph.edge.nextNode tag.
     */
    private static void edge(AgentRun run, String source, String next) {
        run.listener.beforeEdge(source, run.state, run.config);
        run.listener.afterEdge(source, next, run.state, run.config);
    }

    @Test
    void edgeCarriesItsMetadataTagsUnderTheAgentAndCountsAModelRoutedEdge() {
        AgentRun run = startRunWithEdgeHandler();
        run.node("model", AgentRun.llmMetadata(1000, 10, 5));
        run.state.put("_edge_metadata", routingMetadata("300"));
        edge(run, "model", "tool");
        run.end();

        GraphEdgeObservationContext edge = stoppedEdges.get(0);
        assertEquals("model", edge.getGraphEdgeName());
        assertEquals("tool", edge.getNextNode());
        assertEquals("nova.graph.edge", edge.getName());
        assertInstanceOf(AgentObservationContext.class, edge.getParentObservation().getContextView());
        assertEquals(KeyValues.of("graph.edge.name", "model"), edge.getLowCardinalityKeyValues());
        // The integer metadata values appear as strings (40 becomes "40"), and
        // nova_ai.edge.duration_ms is missing from the tags.
        assertEquals(KeyValues.of("graph.edge.nextNode", "tool", "nova_ai.operation.name", "routing",
                "nova_ai.system", "nova", "nova_ai.response.model", "gpt-4o-mini", "nova_ai.usage.input_tokens", "40",
                "nova_ai.usage.output_tokens", "5", "nova_ai.usage.total_tokens", "45"),
                edge.getHighCardinalityKeyValues());

        // The model tag comes from nova_ai.response.model, not from the model node's metadata.
        assertEquals(1.0, run.count("nova.ai.agent.llm.invocations", "model", "gpt-4o-mini", "success", "true"));
        // total_tokens is expected as an edge tag but never as a counter tag.
        assertNull(run.meters.find("nova.ai.agent.llm.invocations").tagKeys("nova_ai.usage.total_tokens").counter());
        // The model node ran first, so the edge is expected to be call_seq 2; the duration of 300
        // comes from the "300" string.
        assertEquals(300.0, run.count("nova.ai.agent.llm.duration", "model", "gpt-4o-mini", "call_seq", "2"));
        assertEquals(40.0, run.count("nova_ai.client.token.usage", "model", "gpt-4o-mini",
                "nova_ai.token.type", "input", "call_seq", "2"));
        assertEquals(5.0, run.count("nova_ai.client.token.usage", "model", "gpt-4o-mini",
                "nova_ai.token.type", "output", "call_seq", "2"));
    }

    @Test
    void edgeWithoutOperationNameAddsNoCounter() {
        AgentRun run = startRunWithEdgeHandler();
        Map<String, Object> metadata = routingMetadata("300");
        metadata.remove("nova_ai.operation.name");
        run.state.put("_edge_metadata", metadata);
        edge(run, "plan", "model");
        run.end();

        assertEquals("gpt-4o-mini", stoppedEdges.get(0).getHighCardinalityKeyValue("nova_ai.response.model").getValue());
        // Without an operation name the edge still carries its tags, but not a single meter is
        // registered.
        assertEquals(0, run.meters.getMeters().size());
    }

    @Test
    void durationThatIsNotAWholeNumberStopsTheEdgeCountersAfterTheInvocation() {
        AgentRun run = startRunWithEdgeHandler();
        run.state.put("_edge_metadata", routingMetadata("300.5"));
        edge(run, "plan", "model");
        run.end();

        // The invocation is still counted, and the edge still stops exactly once.
        assertEquals(1.0, run.count("nova.ai.agent.llm.invocations", "model", "gpt-4o-mini"));
        assertNull(run.count("nova.ai.agent.llm.duration"));
        assertNull(run.count("nova_ai.client.token.usage"));
        assertEquals(1, stoppedEdges.size());
    }
}
