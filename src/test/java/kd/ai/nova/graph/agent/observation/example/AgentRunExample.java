/*
 * The README example: plays the graph runtime's part for one run of agent "planner" by calling the
 * listener's callbacks in order, then prints the stored trace row, every span and every meter.
 */
package kd.ai.nova.graph.agent.observation.example;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Measurement;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.tool.ToolExecutionRequest;
import kd.ai.nova.graph.RunnableConfig;
import kd.ai.nova.graph.agent.observation.AgentObservationFactory;
import kd.ai.nova.graph.agent.observation.AgentObservationLifecycleListener;
import kd.ai.nova.observation.ObservationFactory;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.TraceData;
import kd.ai.nova.observation.trace.storage.InMemoryTraceDataStorage;

public class AgentRunExample {

    public static void main(String[] args) {
        InMemoryTraceDataStorage storage = new InMemoryTraceDataStorage();
        // Storage is set globally before the listener is created, and the trace row and spans are
        // read back from it at the end.
        ObservationFactory.setTraceStorage(storage);
        SimpleMeterRegistry meterRegistry = new SimpleMeterRegistry();
        AgentObservationLifecycleListener listener = AgentObservationFactory.createLifecycleListener(meterRegistry);

        // _AGENT_ gives the agent name planner, which appears in span names such as agent.planner
        // and agent_llm.planner.
        RunnableConfig config = RunnableConfig.builder()
                .threadId("thread-1")
                .addMetadata("_AGENT_", "planner")
                .addMetadata("_AGENT_DESC_", "Plans a trip")
                .build();
        List<Object> messages = new ArrayList<>();
        Map<String, Object> state = new HashMap<>();
        // _graph_execution_id_ keys the per-run trace context. The same id is used right after
        // onStart to fetch the internal request id for reading storage.
        state.put("_graph_execution_id_", "exec-1");
        state.put("input", "Weather in Paris?");
        state.put("messages", messages);

        listener.onStart("__START__", state, config);
        String internalRequestId = AgentObservationLifecycleListener.getTraceContext("exec-1").getInternalRequestId();

        // Timestamps are offsets from now so the spans line up: model 0-250, tool 260-400, hook
        // 410-420, summarize 430-440, and model again 450-700.
        long now = System.currentTimeMillis();
        listener.before("model", state, config, now);
        // This reply holds only a weather tool request. The tool node that follows takes its span
        // name agent_tool.weather and its arguments from this request.
        messages.add(new AiMessage(null, List.of(new ToolExecutionRequest("weather", "{\"city\":\"Paris\"}"))));
        // Each LLM call's metadata covers 250 ms from its start, which matches the timestamp
        // passed to after.
        state.put("_node_metadata", llmMetadata(now, 120, 30));
        listener.after("model", state, config, now + 250);

        // These are the edge callbacks for the transition from model to tool, called between the
        // two nodes.
        listener.beforeEdge("model", state, config);
        listener.afterEdge("model", "tool", state, config);

        listener.before("tool", state, config, now + 260);
        messages.add(new ToolExecutionResultMessage("18°C, sunny"));
        // Tool timing from 260 to 400 gives a 140 ms duration.
        state.put("_node_metadata", new HashMap<>(Map.of("startTimeMs", now + 260, "endTimeMs", now + 400)));
        listener.after("tool", state, config, now + 400);

        // The .beforeModel suffix makes this a skill-hook node with a SKILL span, and its skills
        // metadata becomes the span output.
        listener.before("skills.beforeModel", state, config, now + 410);
        state.put("_node_metadata", new HashMap<>(Map.of("skills", "travel")));
        listener.after("skills.beforeModel", state, config, now + 420);

        listener.before("summarize", state, config, now + 430);
        // The metadata is removed so the generic summarize node does not pick up the hook's skills
        // map still left in state.
        state.remove("_node_metadata");
        listener.after("summarize", state, config, now + 440);

        // This is the second LLM call: call_seq 2 in the meters, with 200 tokens in and 15 out.
        listener.before("model", state, config, now + 450);
        messages.add(new AiMessage("It is 18°C and sunny in Paris.", null));
        state.put("_node_metadata", llmMetadata(now + 450, 200, 15));
        listener.after("model", state, config, now + 700);

        // onComplete with the run's own config ends the run, after which the stored row is read by
        // its internal request id.
        listener.onComplete("__END__", state, config);

        TraceData trace = storage.getTrace(internalRequestId);
        System.out.printf("trace %s agent=%s conversation=%s source=%s query=%s start=%d end=%d status=%s%n",
                trace.getTraceId(), trace.getAgentName(), trace.getConversationId(), trace.getSource(),
                trace.getQuery(), trace.getStartTime(), trace.getEndTime(), trace.getStatusCode());
        for (SpanData span : storage.getSpans(internalRequestId)) {
            System.out.printf("span #%d %s %s id=%s parent=%s depth=%d status=%s start=%d end=%d%n    %s%n",
                    span.getIndex(), span.getName(), span.getSpanType(), span.getSpanId(), span.getParentSpanId(),
                    span.getDepth(), span.getStatus().getStatusCode(), span.getStartTime(), span.getEndTime(),
                    span.getAttributes());
        }
        // A meter can report more than one measurement, such as a timer's count, total time and
        // max, so each one is printed on its own line.
        for (Meter meter : meterRegistry.getMeters()) {
            for (Measurement measurement : meter.measure()) {
                System.out.printf("meter %s %s = %s%n", meter.getId().getName(), meter.getId().getTags(),
                        measurement.getValue());
            }
        }
    }

    /**
     * The {@code _node_metadata} an LLM node leaves: models, token figures and a 250 ms call.
     */
    public static Map<String, Object> llmMetadata(long start, int inputTokens, int outputTokens) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("nova_ai.request.model", "gpt-4o");
        metadata.put("nova_ai.response.model", "gpt-4o-2024-08-06");
        metadata.put("nova_ai.usage.input_tokens", inputTokens);
        metadata.put("nova_ai.usage.output_tokens", outputTokens);
        // Total is the sum of input and output, for example 120 + 30 = 150, and the end time is
        // the start plus 250.
        metadata.put("nova_ai.usage.total_tokens", inputTokens + outputTokens);
        metadata.put("startTimeMs", start);
        metadata.put("endTimeMs", start + 250);
        return metadata;
    }
}
