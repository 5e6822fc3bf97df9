/*
 * Drives one agent run through AgentRun and checks the trace row and span tree left in the
 * in-memory storage. The agent span is the root at depth 0. Each node span sits under it at depth
 * 1, in start order, with input and output attributes. The trace context exists only between start
 * and end. A run whose config has no thread ID, or whose state has no graph execution ID, gets no
 * trace context and registers no meters, even when a node errors.
 */
package kd.ai.nova.graph.agent.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.graph.RunnableConfig;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.SpanType;
import kd.ai.nova.observation.trace.StatusCode;
import kd.ai.nova.observation.trace.TraceData;

import org.junit.jupiter.api.Test;

/** JOBS.md 1: one agent run leaves a trace row and a span tree. */
class AgentRunTraceTest {

    @Test
    void runLeavesTraceRowAndAgentSpanWithNodeSpansUnderIt() {
        // The description metadata is expected to show up on the agent span as the
        // agent.description attribute.
        AgentRun run = new AgentRun(RunnableConfig.builder().threadId("thread-7")
                .addMetadata("_AGENT_", "planner").addMetadata("_AGENT_DESC_", "Plans trips").build());
        run.start();
        assertNotNull(AgentObservationLifecycleListener.getTraceContext(run.executionId));
        run.node("summarize", null);
        // A node whose metadata carries LLM values is named after the agent (agent_llm.planner)
        // rather than after the node, while the null-metadata node keeps agent_node.summarize.
        run.node("model", AgentRun.llmMetadata(1000, 10, 5), new AiMessage("Sunny, 18°C.", null));
        run.end();

        // onComplete removes the trace context that start created.
        assertNull(AgentObservationLifecycleListener.getTraceContext(run.executionId));
        TraceData trace = run.trace();
        assertEquals("planner", trace.getAgentName());
        assertEquals("thread-7", trace.getConversationId());
        // The config names no source; the test expects ReactAgent on every agent run.
        assertEquals("ReactAgent", trace.getSource());
        assertEquals("Weather in Paris?", trace.getQuery());
        assertEquals(StatusCode.OK, trace.getStatusCode());
        assertTrue(trace.getStartTime() > 0 && trace.getEndTime() >= trace.getStartTime());

        List<SpanData> spans = run.spans();
        // Three spans: the agent span plus one span for each node. The storage returns them in the
        // order they were saved.
        assertEquals(3, spans.size());
        SpanData agent = spans.get(0);
        assertEquals("agent.planner", agent.getName());
        assertEquals(SpanType.AGENT, agent.getSpanType());
        assertNull(agent.getParentSpanId());
        assertEquals(0, agent.getDepth());
        assertEquals("planner", agent.getAttributes().get("agent.name"));
        assertEquals("Plans trips", agent.getAttributes().get("agent.description"));
        assertTrue(agent.getAttributes().get("input").toString().contains("Weather in Paris?"));
        // The agent output is expected to contain the text of the last AI message, which the model
        // node added.
        assertTrue(agent.getAttributes().get("output").toString().contains("Sunny, 18°C."));
        assertEquals(StatusCode.OK, agent.getStatus().getStatusCode());
        assertTrue(agent.getEndTime() >= agent.getStartTime());

        assertEquals(List.of("agent.planner", "agent_node.summarize"), spans.get(1).getHierarchyPath());
        assertEquals(List.of("agent.planner", "agent_llm.planner"), spans.get(2).getHierarchyPath());
        for (int i = 1; i < spans.size(); i++) {
            SpanData node = spans.get(i);
            assertEquals(trace.getTraceId(), node.getTraceId());
            assertEquals(agent.getSpanId(), node.getParentSpanId());
            assertEquals(1, node.getDepth());
            // The index follows start order under the agent: summarize is 1 and the model node is
            // 2.
            assertEquals(i, node.getIndex());
            assertTrue(node.getAttributes().containsKey("input"));
            assertTrue(node.getAttributes().containsKey("output"));
            assertEquals(StatusCode.OK, node.getStatus().getStatusCode());
            assertTrue(node.getEndTime() >= node.getStartTime());
        }
    }

    @Test
    void runWhoseInputIsNullStoresAnEmptyQuery() {
        AgentRun run = new AgentRun();
        // The state key is kept but set to null; the test expects an empty query, not null.
        run.state.put("input", null);
        run.start();
        run.end();

        assertEquals("", run.trace().getQuery());
        assertEquals(StatusCode.OK, run.span("agent.planner").getStatus().getStatusCode());
    }

    @Test
    void configWithoutThreadIdOrStateWithoutExecutionIdRecordsNothing() {
        // With no thread ID, start leaves internalRequestId null, so there is no trace and nothing
        // to read back.
        AgentRun noThread = new AgentRun(RunnableConfig.builder().addMetadata("_AGENT_", "planner").build());
        noThread.start();
        noThread.node("summarize", null);
        noThread.end();
        assertNull(noThread.internalRequestId);
        assertTrue(noThread.meters.getMeters().isEmpty());

        AgentRun noExecution = new AgentRun();
        noExecution.state.remove("_graph_execution_id_");
        noExecution.start();
        noExecution.node("model", AgentRun.llmMetadata(1000, 10, 5), new AiMessage("hi", null));
        // onError in a run with no execution ID is expected to record nothing either.
        noExecution.listener.onError("model", noExecution.state, new IllegalStateException(), noExecution.config);
        noExecution.end();
        assertNull(noExecution.internalRequestId);
        assertTrue(noExecution.meters.getMeters().isEmpty());
    }
}
