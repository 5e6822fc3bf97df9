/*
 * Checks a sub-agent run traced inside its parent's trace. The parent runs through the AgentRun
 * helper. The sub-agent is driven by calling the same listener's callbacks with its own execution
 * id and a config whose metadata holds the parent's NovaTraceContext under
 * PARENT_TRACE_CONTEXT_KEY. When that value is a usable context, sub spans nest under the parent's
 * open span, and only the parent's callbacks settle the trace row's end and status. When it is not
 * usable, the sub-agent gets a trace of its own, with spans but no stored row.
 */
package kd.ai.nova.graph.agent.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.graph.RunnableConfig;
import kd.ai.nova.observation.trace.NovaTraceContext;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.StatusCode;

import org.junit.jupiter.api.Test;

/** JOBS.md 8: a sub-agent run inside its parent's trace. */
class SubAgentTest {

    /**
     * Builds the state for a sub-agent run: its own execution id, its own input and a message list
     * ending in an AI reply. The input differs from the parent's, so a test can show that the
     * trace row keeps the parent's query.
     */
    private static Map<String, Object> subState(String executionId) {
        Map<String, Object> state = new HashMap<>();
        state.put("_graph_execution_id_", executionId);
        state.put("input", "Find the weather");
        state.put("messages", new ArrayList<>(List.of(new AiMessage("Sunny.", null))));
        return state;
    }

    @Test
    void subAgentSpansNestUnderTheParentsOpenSpanAndTheParentDecidesTheOutcome() {
        AgentRun parent = new AgentRun().start();
        NovaTraceContext parentContext = AgentObservationLifecycleListener.getTraceContext(parent.executionId);
        // The parent opens its delegate node first, so the sub-agent's root span attaches under
        // it.
        parent.listener.before("delegate", parent.state, parent.config, 0L);

        RunnableConfig subConfig = RunnableConfig.builder().threadId("thread-1")
                .addMetadata("_AGENT_", "subgraph_researcher")
                .addMetadata(AgentObservationLifecycleListener.PARENT_TRACE_CONTEXT_KEY, parentContext).build();
        Map<String, Object> subState = subState("sub-" + parent.executionId);
        parent.listener.onStart("__START__", subState, subConfig);
        // The sub execution id maps to the very same context object as the parent's.
        assertSame(parentContext, AgentObservationLifecycleListener.getTraceContext("sub-" + parent.executionId));
        parent.listener.before("model", subState, subConfig, 0L);
        parent.listener.after("model", subState, subConfig, 0L);
        // Finishing the sub-agent leaves the parent's trace row open, with status UNSET and end
        // time 0.
        parent.listener.onComplete("__END__", subState, subConfig);
        assertEquals(StatusCode.UNSET, parent.trace().getStatusCode());
        assertEquals(0, parent.trace().getEndTime());

        parent.listener.after("delegate", parent.state, parent.config, 0L);
        // An error reported by the parent after the sub-agent finished sets the trace status to
        // ERROR, while the researcher span itself stays OK.
        parent.listener.onError("summarize", parent.state, new IllegalStateException("late failure"), parent.config);

        SpanData delegate = parent.span("agent_node.delegate");
        SpanData researcher = parent.span("agent.researcher");
        SpanData subModel = parent.span("agent_llm.researcher");
        assertEquals(parentContext.getTraceId(), researcher.getTraceId());
        assertEquals(delegate.getSpanId(), researcher.getParentSpanId());
        // Depths run agent 0, delegate 1, researcher 2, and the researcher's LLM span 3.
        assertEquals(2, researcher.getDepth());
        assertEquals(researcher.getSpanId(), subModel.getParentSpanId());
        assertEquals(3, subModel.getDepth());
        assertEquals(StatusCode.OK, researcher.getStatus().getStatusCode());
        // The row keeps the parent's agent name and query, not the sub-agent's.
        assertEquals("planner", parent.trace().getAgentName());
        assertEquals("Weather in Paris?", parent.trace().getQuery());
        assertEquals(StatusCode.ERROR, parent.trace().getStatusCode());
    }

    @Test
    void parentFailingWhileItsSubAgentRunsEndsTheTraceInError() {
        AgentRun parent = new AgentRun().start();
        RunnableConfig subConfig = RunnableConfig.builder().threadId("thread-1").addMetadata("_AGENT_", "researcher")
                .addMetadata(AgentObservationLifecycleListener.PARENT_TRACE_CONTEXT_KEY,
                        AgentObservationLifecycleListener.getTraceContext(parent.executionId)).build();
        Map<String, Object> subState = subState("sub-" + parent.executionId);
        parent.listener.onStart("__START__", subState, subConfig);

        // The parent fails while the sub-agent is still open. The row turns ERROR at once, and the
        // sub-agent's later completion does not change it.
        parent.listener.onError("delegate", parent.state, new IllegalStateException("cancelled"), parent.config);
        assertEquals(StatusCode.ERROR, parent.trace().getStatusCode());
        parent.listener.onComplete("__END__", subState, subConfig);
        assertEquals(StatusCode.ERROR, parent.trace().getStatusCode());
    }

    @Test
    void subAgentWithoutAUsableParentContextGetsItsOwnTraceAndWritesNoRow() {
        AgentRun parent = new AgentRun().start();
        RunnableConfig subConfig = RunnableConfig.builder().threadId("thread-1")
                .addMetadata("_AGENT_", "researcher")
                .addMetadata(AgentObservationLifecycleListener.PARENT_TRACE_CONTEXT_KEY, "not a trace context").build();
        Map<String, Object> subState = subState("sub-" + parent.executionId);
        parent.listener.onStart("__START__", subState, subConfig);
        NovaTraceContext own = AgentObservationLifecycleListener.getTraceContext("sub-" + parent.executionId);
        parent.listener.onComplete("__END__", subState, subConfig);
        parent.end();

        assertNotEquals(parent.trace().getTraceId(), own.getTraceId());
        // The sub-agent's own trace has no row in storage but still stores spans. Its root span
        // has no parent, and the parent's trace still ends OK.
        assertNull(parent.storage.getTrace(own.getInternalRequestId()));
        SpanData researcher = parent.storage.getSpans(own.getInternalRequestId()).get(0);
        assertEquals("agent.researcher", researcher.getName());
        assertNull(researcher.getParentSpanId());
        assertEquals(StatusCode.OK, parent.trace().getStatusCode());
    }
}
