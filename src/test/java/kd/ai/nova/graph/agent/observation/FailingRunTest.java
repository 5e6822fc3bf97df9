/*
 * Checks how onError closes a run through AgentRun. The failing node's span gets ERROR status and
 * records the exception. Nodes still open under it end OK. The agent span and the trace end in
 * ERROR, and the trace context and node metadata are removed. Tool and model counters are tagged
 * as failures. An edge that is open during the error stops carrying that error. An error in a run
 * that never started changes nothing.
 */
package kd.ai.nova.graph.agent.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.tool.ToolExecutionRequest;
import kd.ai.nova.graph.observation.edge.GraphEdgeObservationContext;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.StatusCode;

import org.junit.jupiter.api.Test;

/** JOBS.md 7: a failing run stops everything it opened and ends the trace in error. */
class FailingRunTest {

    @Test
    void failingToolStopsOpenNodesMarksSpansAndEndsTheTraceInError() {
        AgentRun run = new AgentRun().start();
        // An AI message that requests the weather tool is what makes the tool node's span
        // agent_tool.weather.
        run.messages.add(new AiMessage(null, List.of(new ToolExecutionRequest("weather", "{}"))));
        run.listener.before("plan", run.state, run.config, 0L);
        // Both nodes are opened and neither gets an after call, so plan is still open when the
        // tool fails.
        run.listener.before("tool", run.state, run.config, 0L);
        // The tool duration comes from these times: 1050 - 1000 = 50, checked below as 50.0.
        run.state.put("_node_metadata", new HashMap<>(Map.of("startTimeMs", 1000L, "endTimeMs", 1050L)));
        IllegalStateException failure = new IllegalStateException("weather service down");

        // captureLog swaps standard error, where the module's log lines go, so the failure message
        // can be matched.
        String log = AgentRun.captureLog(() -> run.listener.onError("tool", run.state, failure, run.config));

        assertFalse(run.state.containsKey("_node_metadata"));
        assertNull(AgentObservationLifecycleListener.getTraceContext(run.executionId));
        SpanData tool = run.span("agent_tool.weather");
        assertEquals(StatusCode.ERROR, tool.getStatus().getStatusCode());
        assertEquals("weather service down", tool.getStatus().getDescription());
        assertEquals(Map.of("type", IllegalStateException.class.getName(), "message", "weather service down"),
                tool.getExceptions().get(0));
        assertTrue(tool.getEndTime() > 0);
        SpanData plan = run.span("agent_node.plan");
        // The open plan span is closed OK even though its child failed.
        assertEquals(StatusCode.OK, plan.getStatus().getStatusCode());
        SpanData agent = run.span("agent.planner");
        assertEquals(StatusCode.ERROR, agent.getStatus().getStatusCode());
        // The agent span records the failure once.
        assertEquals(1, agent.getExceptions().size());
        assertEquals(StatusCode.ERROR, run.trace().getStatusCode());
        assertTrue(run.trace().getEndTime() > 0);

        assertEquals(1.0, run.count("nova.ai.agent.tool.invocations", "tool_name", "weather", "success", "false"));
        assertNull(run.count("nova.ai.agent.tool.invocations", "success", "true"));
        assertEquals(50.0, run.count("nova.ai.agent.tool.duration", "status", "false"));
        assertNull(run.count("nova.ai.agent.tool.duration", "status", "true"));
        assertTrue(log.contains("Agent tool call 'weather' failed for agent 'planner'"), log);
    }

    @Test
    void failingModelCallIsCountedOnceAsAFailure() {
        AgentRun run = new AgentRun().start();
        run.listener.before("model", run.state, run.config, 0L);
        // The metadata is put in place after before and before onError, so the error path is the
        // one that reads it.
        run.state.put("_node_metadata", AgentRun.llmMetadata(1000, 10, 5));
        run.listener.onError("model", run.state, new RuntimeException("rate limited"), run.config);

        assertEquals(1.0, run.count("nova.ai.agent.llm.invocations", "model", "gpt-4o", "success", "false"));
        assertNull(run.count("nova.ai.agent.llm.invocations", "success", "true"));
        assertEquals(250.0, run.count("nova.ai.agent.llm.duration", "status", "false"));
        // A failed model call adds no token counters, yet its input tokens still stay on the span
        // as an attribute.
        assertNull(run.count("nova_ai.client.token.usage"));
        // String.valueOf compares the attribute without depending on whether it is stored as a
        // number or as text.
        assertEquals("10", String.valueOf(run.span("agent_llm.planner").getAttributes().get("nova_ai.usage.input_tokens")));
    }

    @Test
    void errorAfterAnEdgeOpenedStopsTheEdgeWithTheError() {
        AgentRun run = new AgentRun();
        List<GraphEdgeObservationContext> stopped = AgentRun.stoppedEdges();
        run.start();
        RuntimeException failure = new RuntimeException("router failed");
        run.listener.beforeEdge("plan", run.state, run.config);
        run.listener.onError("plan", run.state, failure, run.config);
        // afterEdge comes after onError; the test expects one stop only, carrying the same
        // exception instance.
        run.listener.afterEdge("plan", "model", run.state, run.config);

        assertEquals(1, stopped.size());
        assertSame(failure, stopped.get(0).getError());
        assertEquals(StatusCode.ERROR, run.trace().getStatusCode());
    }

    @Test
    void errorInARunThatWasNeverStartedRecordsNothing() {
        AgentRun run = new AgentRun();
        // Metadata put there before any start must survive onError untouched.
        run.state.put("_node_metadata", new HashMap<>());
        run.listener.onError("model", run.state, new RuntimeException("boom"), run.config);

        assertTrue(run.state.containsKey("_node_metadata"));
        assertTrue(run.meters.getMeters().isEmpty());
        assertNull(AgentObservationLifecycleListener.getTraceContext(run.executionId));
    }
}
