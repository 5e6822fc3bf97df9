/*
 * Turns finished agent LLM observations into Micrometer counters and log lines. On success, onStop
 * records an invocation count, a duration total and, when present, input and output token counts.
 * On error, onError records only the invocation and duration counters, with success or status set
 * to false. Timings, token figures and the model come from a map stored on the context under
 * "_nova.observation.outputMetadata". The conversation id comes from its own context key, and each
 * value falls back when absent.
 */
package kd.ai.nova.graph.agent.observation.llm;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentLlmObservationHandler implements ObservationHandler<AgentLlmObservationContext> {

    private static final Logger logger = LoggerFactory.getLogger(AgentLlmObservationHandler.class);

    private static final String INVOCATIONS_METRIC = "nova.ai.agent.llm.invocations";
    private static final String DURATION_METRIC = "nova.ai.agent.llm.duration";
    /**
     * Input and output token counters share this name and are told apart by the nova_ai.token.type
     * tag.
     */
    private static final String TOKEN_USAGE_METRIC = "nova_ai.client.token.usage";

    /**
     * Registry where each counter is looked up or created on every call through register.
     */
    private final MeterRegistry meterRegistry;

    public AgentLlmObservationHandler(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    @Override
    public void onStop(AgentLlmObservationContext context) {
        // Micrometer calls onStop after onError too; a failed call is already counted there.
        if (context.getError() != null) {
            return;
        }
        logger.debug("Agent LLM call completed for agent '{}', model '{}'",
                context.getAgentName(), context.getModelName());
        // The invocation and duration counters are recorded on both paths, but token counters only
        // here on success.
        generateMetrics(context, true);
        generateDurationMetric(context, true);
        generateTokenMetrics(context);
    }

    @Override
    public void onError(AgentLlmObservationContext context) {
        logger.warn("Agent LLM call failed for agent '{}', model '{}'",
                context.getAgentName(), context.getModelName());
        generateMetrics(context, false);
        generateDurationMetric(context, false);
    }

    @Override
    public boolean supportsContext(Observation.Context context) {
        return context instanceof AgentLlmObservationContext;
    }

    /**
     * 将 AI 指标转换为单条 GenAI OTEL 调用合并指标
     */
    private void generateMetrics(AgentLlmObservationContext context, boolean isSuccess) {
        // register returns the existing counter when name and tags match, so each distinct tag
        // combination is its own series. Because conversation id is a tag, a new series appears
        // for each conversation.
        Counter.builder(INVOCATIONS_METRIC)
                .tag("agent_name", context.getAgentName() != null ? context.getAgentName() : "unknown")
                .tag("model", getModelName(context))
                .tag("conversation_id", resolveConversationId(context))
                .tag("stream", String.valueOf(context.isStream()))
                .tag("success", String.valueOf(isSuccess))
                .description("The number of Agent LLM node invocations")
                .register(meterRegistry)
                .increment();
    }

    private String getModelName(AgentLlmObservationContext context) {
        // With metadata present, the map's nova_ai.request.model entry replaces the builder's
        // model name. A missing entry yields "", not the builder value.
        Map<String, Object> map = context.get("_nova.observation.outputMetadata");
        if (map == null) {
            return context.getModelName();
        }
        return map.getOrDefault("nova_ai.request.model", "").toString();
    }

    /**
     * 转换为 token 字段的指标
     */
    private void generateTokenMetrics(AgentLlmObservationContext context) {
        Map<String, Object> map = context.get("_nova.observation.outputMetadata");
        // Without the metadata map, no token counters are recorded at all.
        if (map == null) {
            return;
        }
        String agentName = context.getAgentName() != null ? context.getAgentName() : "unknown";
        String callSeq = String.valueOf(context.getCallSeq());
        String conversationId = resolveConversationId(context);
        String model = getModelName(context);
        // The input count is the increment amount, so a map value of 120 adds 120.0. The value's
        // string form must parse as a number, or Double.valueOf throws NumberFormatException out
        // of onStop.
        if (map.get("nova_ai.usage.input_tokens") != null) {
            Counter.builder(TOKEN_USAGE_METRIC)
                    .tag("nova_ai.system", "nova")
                    .tag("nova_ai.token.type", "input")
                    .tag("agent_name", agentName)
                    .tag("model", model)
                    .tag("conversation_id", conversationId)
                    .tag("call_seq", callSeq)
                    .description("GenAI client token usage")
                    .register(meterRegistry)
                    .increment(Double.valueOf(map.get("nova_ai.usage.input_tokens").toString()));
        }
        // Same as the input counter, tagged "output" and incremented by the output token figure.
        if (map.get("nova_ai.usage.output_tokens") != null) {
            Counter.builder(TOKEN_USAGE_METRIC)
                    .tag("nova_ai.system", "nova")
                    .tag("nova_ai.token.type", "output")
                    .tag("agent_name", agentName)
                    .tag("model", model)
                    .tag("conversation_id", conversationId)
                    .tag("call_seq", callSeq)
                    .description("GenAI client token usage")
                    .register(meterRegistry)
                    .increment(Double.valueOf(map.get("nova_ai.usage.output_tokens").toString()));
        }
    }

    /**
     * 汇总调用耗时（单位：毫秒）
     */
    private void generateDurationMetric(AgentLlmObservationContext context, boolean isSuccess) {
        long durationMs = calcDurationMs(context);
        // -1 signals missing metadata or timestamps and skips the counter. A real negative span,
        // where end precedes start, is skipped the same way.
        if (durationMs < 0) {
            return;
        }
        String agentName = context.getAgentName() != null ? context.getAgentName() : "unknown";
        // Kept as a counter incremented by elapsed milliseconds, so a series holds the summed
        // duration of all calls sharing these tags.
        Counter.builder(DURATION_METRIC)
                .tag("agent_name", agentName)
                .tag("model", getModelName(context))
                .tag("conversation_id", resolveConversationId(context))
                .tag("call_seq", String.valueOf(context.getCallSeq()))
                .tag("status",String.valueOf(isSuccess))
                .description("Agent LLM call duration in milliseconds")
                .register(meterRegistry)
                .increment(durationMs);
    }

    private String resolveConversationId(AgentLlmObservationContext context) {
        // The conversation id lives under its own context key, outside the output metadata map.
        // Any value is stringified, and a missing one gives "unknown".
        Object conversationId = context.get("_nova.observation.conversationId");
        return conversationId != null ? String.valueOf(conversationId) : "unknown";
    }

    private long calcDurationMs(AgentLlmObservationContext context) {
        Map<String, Object> map = context.get("_nova.observation.outputMetadata");
        if (map == null) {
            return -1L;
        }
        Object startObj = map.get("startTimeMs");
        Object endObj = map.get("endTimeMs");
        if (startObj == null || endObj == null) {
            return -1L;
        }
        // Values of any type are accepted if their string form parses as a long; for example, 1000
        // and 1250 give 250. A non-numeric value throws NumberFormatException.
        long startMs = Long.parseLong(String.valueOf(startObj));
        long endMs = Long.parseLong(String.valueOf(endObj));
        return endMs - startMs;
    }
}
