/*
 * Turns the end of each agent tool observation into a log line and two Micrometer counters: an
 * invocation count and the accumulated milliseconds of tool run time. onStop and onError follow
 * the same path and differ only in log level and in the success flag they pass down; a failed call
 * reaches onStop too, after onError, and is not counted again there. Timing data
 * and the conversation id are read from context entries under fixed keys, which must be stored
 * before the observation stops. When these entries are absent, the tags fall back to unknown or no
 * duration is recorded. Counters are looked up or created in the registry on every event, so the
 * handler holds no meter state.
 */
package kd.ai.nova.graph.agent.observation.tool;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observation Handler for agent tool call lifecycle events.
 *
 * <p>Generates Micrometer metrics (invocations counter) and duration metrics
 * from {@code _nova.observation.outputMetadata}.
 * Supports parallel tool calls by parsing {@code toolCallTimings} array.</p>
 */
public class AgentToolObservationHandler implements ObservationHandler<AgentToolObservationContext> {

    private static final Logger logger = LoggerFactory.getLogger(AgentToolObservationHandler.class);

    /**
     * Counter name for tool invocations, tagged by agent, tool, conversation and success.
     */
    private static final String INVOCATIONS_METRIC = "nova.ai.agent.tool.invocations";
    /**
     * Recorded as a counter: each call adds its duration in milliseconds, so the value is the
     * total time per tag set rather than a distribution.
     */
    private static final String DURATION_METRIC = "nova.ai.agent.tool.duration";

    /**
     * Registry supplied by the caller; every counter this handler creates is registered here.
     */
    private final MeterRegistry meterRegistry;

    public AgentToolObservationHandler(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    @Override
    public void onStop(AgentToolObservationContext context) {
        // Micrometer calls onStop after onError too; a failed call is already counted there.
        if (context.getError() != null) {
            return;
        }
        logger.debug("Agent tool call '{}' completed for agent '{}'",
                context.getToolName(), context.getAgentName());
        // The invocation count is recorded first, then the duration; true here and false in
        // onError separate successful calls from failed ones in the success and status tags.
        generateMetrics(context, true);
        generateDurationMetric(context, true);
    }

    @Override
    public void onError(AgentToolObservationContext context) {
        logger.warn("Agent tool call '{}' failed for agent '{}'",
                context.getToolName(), context.getAgentName());
        generateMetrics(context, false);
        generateDurationMetric(context, false);
    }

    @Override
    public boolean supportsContext(Observation.Context context) {
        return context instanceof AgentToolObservationContext;
    }

    /**
     * Generates the invocation counter metric.
     */
    private void generateMetrics(AgentToolObservationContext context, boolean isSuccess) {
        // Micrometer returns the existing counter when the name and tags match, so repeated calls
        // for the same agent, tool, conversation and outcome increment one counter, while each new
        // conversation id adds another counter.
        Counter.builder(INVOCATIONS_METRIC)
                .tag("agent_name", context.getAgentName() != null ? context.getAgentName() : "unknown")
                .tag("tool_name", context.getToolName() != null ? context.getToolName() : "unknown")
                .tag("conversation_id", resolveConversationId(context))
                .tag("success", String.valueOf(isSuccess))
                .description("The number of Agent Tool node invocations")
                .register(meterRegistry)
                .increment();
    }

    /**
     * Generates the duration metric from {@code _nova.observation.outputMetadata}.
     *
     * <p>Supports two formats:</p>
     * <ul>
     *   <li>Single tool call: {@code startTimeMs} + {@code endTimeMs}</li>
     *   <li>Parallel tool calls: {@code toolCallTimings} array</li>
     * </ul>
     */
    @SuppressWarnings("unchecked")
    private void generateDurationMetric(AgentToolObservationContext context, boolean isSuccess) {
        // The metadata map must be stored under this exact key; without it no duration is
        // recorded, even for a single call.
        Map<String, Object> metadata = context.get("_nova.observation.outputMetadata");
        if (metadata == null) {
            return;
        }

        Object timingsObj = metadata.get("toolCallTimings");
        // Anything other than a List under toolCallTimings, including no entry at all, selects the
        // single-call path, which reads the top-level startTimeMs and endTimeMs.
        if (!(timingsObj instanceof List)) {
            // Single tool call: use startTimeMs + endTimeMs
            long durationMs = calcDurationMs(context);
            // A negative value means missing timestamps or an end before the start, and nothing is
            // recorded; for example, start 1000 and end 1250 give 250, which is added to the
            // counter.
            if (durationMs < 0) {
                return;
            }

            String agentName = context.getAgentName() != null ? context.getAgentName() : "unknown";
            String toolName = context.getToolName() != null ? context.getToolName() : "unknown";

            // call_seq comes from the context's own sequence, which is 0 when never set; the
            // parallel path reads the sequence from each timing entry instead.
            Counter.builder(DURATION_METRIC)
                    .tag("agent_name", agentName)
                    .tag("tool_name", toolName)
                    .tag("conversation_id", resolveConversationId(context))
                    .tag("call_seq", String.valueOf(context.getCallSeq()))
                    .tag("status", String.valueOf(isSuccess))
                    .description("Agent tool call duration in milliseconds")
                    .register(meterRegistry)
                    .increment(durationMs);
        } else {
            // Parallel tool calls: use toolCallTimings array
            List<Map<String, Object>> timings = (List<Map<String, Object>>) timingsObj;

            String agentName = context.getAgentName() != null ? context.getAgentName() : "unknown";
            String conversationId = resolveConversationId(context);

            // Each timing entry makes its own increment, tagged with its own tool name and
            // sequence but the shared agent and conversation; an empty list records nothing.
            for (Map<String, Object> timing : timings) {
                String toolName = timing.get("toolName") != null
                        ? String.valueOf(timing.get("toolName")) : "unknown";
                // String.valueOf turns an Integer 2 and a string 2 into the same tag text 2; a
                // missing sequence becomes 0.
                String seq = timing.get("callSeq") != null
                        ? String.valueOf(timing.get("callSeq")) : "0";
                Object startObj = timing.get("startTimeMs");
                Object endObj = timing.get("endTimeMs");

                // An entry that lacks either timestamp is skipped without ending the loop, so the
                // other parallel calls are still recorded.
                if (startObj == null || endObj == null) {
                    continue;
                }

                // Both timestamps are parsed from their text form, so numbers and numeric strings
                // both work; start 500 and end 820 give 320, and text that is not an integer
                // raises NumberFormatException.
                long durationMs = Long.parseLong(String.valueOf(endObj))
                        - Long.parseLong(String.valueOf(startObj));
                // A negative duration, where the end precedes the start, is skipped for this entry
                // only.
                if (durationMs < 0) {
                    continue;
                }

                Counter.builder(DURATION_METRIC)
                        .tag("agent_name", agentName)
                        .tag("tool_name", toolName)
                        .tag("conversation_id", conversationId)
                        .tag("call_seq", seq)
                        .tag("status", String.valueOf(isSuccess))
                        .description("Agent tool call duration in milliseconds")
                        .register(meterRegistry)
                        .increment(durationMs);
            }
        }
    }

    /**
     * Resolves the conversation ID from the observation context.
     */
    private String resolveConversationId(AgentToolObservationContext context) {
        // When this entry is absent the tag is unknown, so all such calls share one counter per
        // agent, tool and outcome.
        Object conversationId = context.get("_nova.observation.conversationId");
        return conversationId != null ? String.valueOf(conversationId) : "unknown";
    }

    /**
     * Calculates duration from {@code _nova.observation.outputMetadata} startTimeMs/endTimeMs.
     */
    private long calcDurationMs(AgentToolObservationContext context) {
        // Reads the same metadata map as generateDurationMetric; -1 tells the caller to skip
        // recording.
        Map<String, Object> metadata = context.get("_nova.observation.outputMetadata");
        if (metadata == null) {
            return -1;
        }

        Object startObj = metadata.get("startTimeMs");
        Object endObj = metadata.get("endTimeMs");
        if (startObj == null || endObj == null) {
            return -1;
        }

        // Parsed from the text form, like the parallel path; values such as 1000 and 1250 return
        // 250.
        long startMs = Long.parseLong(String.valueOf(startObj));
        long endMs = Long.parseLong(String.valueOf(endObj));
        return endMs - startMs;
    }
}
