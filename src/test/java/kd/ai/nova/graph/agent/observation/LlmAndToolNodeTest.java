/*
 * Checks the spans, Micrometer meters and naming conventions for LLM nodes (id 'model') and tool
 * nodes (id 'tool'). Runs drive nodes through the AgentRun helper with a _node_metadata map and a
 * result message. They then read spans by name, and meter values by name plus tag filters through
 * run.count, which returns null when nothing matches. Durations come from startTimeMs and
 * endTimeMs in the metadata. The per-call meters carry call_seq tags that number each call within
 * a run. Two tests call the LLM and tool conventions directly on built contexts.
 */
package kd.ai.nova.graph.agent.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.common.KeyValue;
import io.micrometer.common.KeyValues;

import java.util.List;
import java.util.Map;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.output.TokenUsage;
import kd.ai.nova.core.tool.ToolExecutionRequest;
import kd.ai.nova.graph.agent.observation.llm.AgentLlmObservationContext;
import kd.ai.nova.graph.agent.observation.llm.DefaultAgentLlmObservationConvention;
import kd.ai.nova.graph.agent.observation.tool.AgentToolObservationContext;
import kd.ai.nova.graph.agent.observation.tool.DefaultAgentToolObservationConvention;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.SpanType;

import org.junit.jupiter.api.Test;

/** JOBS.md 2 and 3: LLM and tool nodes, their spans, counters and conventions. */
class LlmAndToolNodeTest {

    /**
     * These are meter names as the tests query them. The token meter uses the nova_ai prefix,
     * while the others use nova.ai.
     */
    private static final String INVOCATIONS = "nova.ai.agent.llm.invocations";
    private static final String DURATION = "nova.ai.agent.llm.duration";
    private static final String TOKENS = "nova_ai.client.token.usage";
    private static final String TOOL_INVOCATIONS = "nova.ai.agent.tool.invocations";
    private static final String TOOL_DURATION = "nova.ai.agent.tool.duration";

    @Test
    void modelNodeGivesChatModelSpanAndLlmCountersNumberedPerRun() {
        AgentRun run = new AgentRun().start();
        // llmMetadata describes a 250 ms call, so each call adds 250 to the duration meter, and
        // tokens 120 + 30 give a total of 150. The first reply carries only a tool request, and
        // its name 'weather' ends up in the span output.
        run.node("model", AgentRun.llmMetadata(1000, 120, 30),
                new AiMessage(null, List.of(new ToolExecutionRequest("weather", "{}"))));
        run.node("model", AgentRun.llmMetadata(5000, 200, 15), new AiMessage("Sunny.", null));
        run.end();

        // Both calls produce spans named agent_llm.planner. The span returned here is the first
        // one, with 120 input tokens.
        SpanData first = run.span("agent_llm.planner");
        assertEquals(SpanType.CHAT_MODEL, first.getSpanType());
        assertTrue(first.getAttributes().get("output").toString().contains("weather"));
        assertEquals("120", String.valueOf(first.getAttributes().get("nova_ai.usage.input_tokens")));
        assertEquals("30", String.valueOf(first.getAttributes().get("nova_ai.usage.output_tokens")));
        assertEquals("150", String.valueOf(first.getAttributes().get("nova_ai.usage.total_tokens")));
        assertEquals("gpt-4o-2024-08-06", first.getAttributes().get("nova_ai.response.model"));

        // Invocations are tagged with the request model gpt-4o, not the response model, and both
        // calls are counted, giving 2.0.
        assertEquals(2.0, run.count(INVOCATIONS, "model", "gpt-4o", "conversation_id", "thread-1",
                "stream", "true", "success", "true"));
        // Duration is split by call_seq: call 1 records 250 with status true, and call 2 also
        // records 250. Tokens are split the same way, with input 120 for call 1 and output 15 for
        // call 2.
        assertEquals(250.0, run.count(DURATION, "call_seq", "1", "status", "true"));
        assertEquals(250.0, run.count(DURATION, "call_seq", "2"));
        assertEquals(120.0, run.count(TOKENS, "nova_ai.token.type", "input", "call_seq", "1"));
        assertEquals(15.0, run.count(TOKENS, "nova_ai.token.type", "output", "call_seq", "2"));
    }

    @Test
    void modelNodeWithoutMetadataCountsTheCallOnly() {
        AgentRun run = new AgentRun().start();
        // Without metadata the model tag falls back to 'unknown', and no duration or token meter
        // is made at all, so run.count returns null for both.
        run.node("model", null, new AiMessage("hi", null));
        run.end();

        assertEquals(1.0, run.count(INVOCATIONS, "model", "unknown", "success", "true"));
        assertNull(run.count(DURATION));
        assertNull(run.count(TOKENS));
        assertTrue(run.span("agent_llm.planner").getAttributes().get("output").toString().contains("hi"));
    }

    @Test
    void llmConventionNamesAndTagsWithTokensFromTheChatResponse() {
        AgentLlmObservationContext context = AgentLlmObservationContext.builder()
                .agentName("planner").modelName("gpt-4o").stream(false).toolCount(2).build();
        DefaultAgentLlmObservationConvention convention = new DefaultAgentLlmObservationConvention();
        // Before a ChatResponse is set, only the stream flag and tool count appear as
        // high-cardinality tags.
        assertEquals(KeyValues.of(KeyValue.of("nova.agent.llm.stream", "false"),
                KeyValue.of("nova.agent.llm.tool_count", "2")), convention.getHighCardinalityKeyValues(context));

        // With TokenUsage(120, null, 150), input and total become tags, and the null output count
        // adds no tag.
        context.setChatResponse(new ChatResponse(new TokenUsage(120, null, 150)));
        assertEquals("nova.agent.llm", convention.getName());
        assertEquals("agent_llm planner", convention.getContextualName(context));
        assertEquals(KeyValues.of("nova_ai.operation.name", "agent_llm", "nova_ai.system", "nova",
                "nova.agent.name", "planner", "nova_ai.request.model", "gpt-4o"),
                convention.getLowCardinalityKeyValues(context));
        assertEquals(KeyValues.of("nova.agent.llm.stream", "false", "nova.agent.llm.tool_count", "2",
                "nova_ai.usage.input_tokens", "120", "nova_ai.usage.total_tokens", "150"),
                convention.getHighCardinalityKeyValues(context));
    }

    @Test
    void toolNodeGivesToolCallSpanAndToolCounters() {
        AgentRun run = new AgentRun().start();
        // The tool span takes its name and arguments from the tool request in the preceding
        // AiMessage, and its result from the ToolExecutionResultMessage.
        run.messages.add(new AiMessage(null, List.of(new ToolExecutionRequest("weather", "{\"city\":\"Paris\"}"))));
        // Duration is 1140 - 1000 = 140 ms, recorded under call_seq 1.
        run.node("tool", Map.of("startTimeMs", 1000L, "endTimeMs", 1140L), new ToolExecutionResultMessage("18°C"));
        run.end();

        SpanData tool = run.span("agent_tool.weather");
        assertEquals(SpanType.TOOL_CALL, tool.getSpanType());
        assertEquals("weather", tool.getAttributes().get("nova_ai.tool.name"));
        assertEquals("{\"city\":\"Paris\"}", tool.getAttributes().get("tool.arguments"));
        assertEquals("18°C", tool.getAttributes().get("tool.result"));
        assertEquals(1.0, run.count(TOOL_INVOCATIONS, "tool_name", "weather", "conversation_id", "thread-1",
                "success", "true"));
        assertEquals(140.0, run.count(TOOL_DURATION, "tool_name", "weather", "call_seq", "1", "status", "true"));
    }

    @Test
    void severalToolRequestsAreJoinedAndParallelTimingsCountedPerEntry() {
        AgentRun run = new AgentRun().start();
        // Two requests arrive in one AiMessage. Their names joined by a comma form the span name
        // and the invocation tag, and their arguments are joined as name=args separated by '; '.
        run.messages.add(new AiMessage(null, List.of(new ToolExecutionRequest("search", "{\"q\":1}"),
                new ToolExecutionRequest("calc", "{\"x\":2}"))));
        // Each timing entry records its own duration: search gives 100 - 0 = 100. calc seq 2 has
        // no endTimeMs and records nothing. calc seq 3 gives its times as strings, read as 40 - 10
        // = 30.
        run.node("tool", Map.of("toolCallTimings", List.of(
                Map.of("toolName", "search", "callSeq", 1, "startTimeMs", 0, "endTimeMs", 100),
                Map.of("toolName", "calc", "callSeq", 2, "startTimeMs", 0),
                Map.of("toolName", "calc", "callSeq", 3, "startTimeMs", "10", "endTimeMs", "40"))));
        run.end();

        SpanData tool = run.span("agent_tool.search,calc");
        assertEquals("search={\"q\":1}; calc={\"x\":2}", tool.getAttributes().get("tool.arguments"));
        assertEquals(1.0, run.count(TOOL_INVOCATIONS, "tool_name", "search,calc"));
        assertEquals(100.0, run.count(TOOL_DURATION, "tool_name", "search", "call_seq", "1"));
        assertNull(run.count(TOOL_DURATION, "call_seq", "2"));
        assertEquals(30.0, run.count(TOOL_DURATION, "tool_name", "calc", "call_seq", "3"));
    }

    @Test
    void toolConventionTagsArgumentsAndCutsAResultPastAThousandCharacters() {
        AgentToolObservationContext context = AgentToolObservationContext.builder()
                .agentName("planner").toolName("weather").toolArguments("{}").build();
        DefaultAgentToolObservationConvention convention = new DefaultAgentToolObservationConvention();
        assertEquals("agent_tool weather", convention.getContextualName(context));
        assertEquals(KeyValues.of("nova_ai.operation.name", "agent_tool", "nova_ai.system", "nova",
                "nova.agent.name", "planner", "nova.agent.tool.name", "weather"),
                convention.getLowCardinalityKeyValues(context));

        // This checks the limit: exactly 1000 characters pass unchanged, while 1500 keep the first
        // 1000 followed by '...(truncated)'. Arguments are tagged as given.
        context.setToolResult("a".repeat(1000));
        assertEquals("a".repeat(1000), resultTag(convention, context));
        context.setToolResult("b".repeat(1500));
        assertEquals("b".repeat(1000) + "...(truncated)", resultTag(convention, context));
        assertEquals("{}", convention.getHighCardinalityKeyValues(context).stream()
                .filter(kv -> kv.getKey().equals("nova.agent.tool.arguments")).findFirst().orElseThrow().getValue());
    }

    /**
     * Finds the result tag among the high-cardinality values. orElseThrow fails the test if the
     * tag is absent.
     */
    private static String resultTag(DefaultAgentToolObservationConvention convention, AgentToolObservationContext context) {
        return convention.getHighCardinalityKeyValues(context).stream()
                .filter(kv -> kv.getKey().equals("nova.agent.tool.result")).findFirst().orElseThrow().getValue();
    }
}
