/*
 * Turns Micrometer observation callbacks for agents, LLM calls, tool calls, hooks and graph nodes
 * into span records that are written through the trace storage from ObservationFactory. On start,
 * a SpanData is built, saved, pushed onto the span stack of a shared NovaTraceContext, and counted
 * as pending. On stop, the same span object gets its end time and output attributes, is updated in
 * storage, is popped when it is still on top, and the pending count drops. On error, only an error
 * status and the exception are recorded. A main agent creates the trace context and writes the
 * trace row, while a sub-agent reuses its parent's context from config metadata. Between
 * callbacks, the start time and the span object are kept in the observation context under private
 * keys.
 */
package kd.ai.nova.graph.agent.observation.trace;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.nova.graph.agent.observation.AgentObservationContext;
import kd.ai.nova.graph.agent.observation.AgentObservationLifecycleListener;
import kd.ai.nova.graph.agent.observation.hook.HookObservationContext;
import kd.ai.nova.graph.agent.observation.llm.AgentLlmObservationContext;
import kd.ai.nova.graph.agent.observation.node.NodeObservationContext;
import kd.ai.nova.graph.agent.observation.tool.AgentToolObservationContext;
import kd.ai.nova.graph.observation.edge.GraphEdgeObservationContext;
import kd.ai.nova.observation.ObservationDataRequest;
import kd.ai.nova.observation.ObservationFactory;
import kd.ai.nova.observation.trace.NovaTraceContext;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.SpanKind;
import kd.ai.nova.observation.trace.SpanType;
import kd.ai.nova.observation.trace.Status;
import kd.ai.nova.observation.trace.StatusCode;
import kd.ai.nova.observation.trace.TraceData;
import kd.ai.nova.observation.trace.storage.TraceDataStorage;
import kd.ai.nova.util.IdGenerator;
import kd.ai.nova.util.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-observation fields. All per-call state lives in each Observation.Context map or in
 * the NovaTraceContext it carries, so one handler instance can receive callbacks for many
 * observations.
 */
public class AgentTraceLoggingHandler implements ObservationHandler<Observation.Context> {

    private static final Logger log = LoggerFactory.getLogger(AgentTraceLoggingHandler.class);

    /**
     * Context key for the System.nanoTime() reading taken at start. calcDurationNanos reads it
     * back to measure elapsed time, unaffected by wall-clock changes.
     */
    private static final String START_TIME_KEY = "_nova.observation.startTimeNanos";
    /**
     * Context key under which the live SpanData instance is stored at start. Stop and error
     * retrieve this same object and mutate it before sending it to updateSpan.
     */
    private static final String SPAN_DATA_KEY = "_nova.observation.spanData";

    /**
     * State entries removed from map-shaped input and output before JSON serialization, so they
     * never appear in span attributes.
     */
    private static final Set<String> INTERNAL_STATE_KEYS = new HashSet<>(Arrays.asList(
            "_node_metadata",
            "_nova.observation.outputMetadata",
            "_graph_execution_id_"
    ));

    @Override
    public boolean supportsContext(Observation.Context context) {
        // Accepts every context type. The filtering happens through the instanceof checks in each
        // callback, and unknown types fall through to a path that creates no span.
        return true;
    }

    @Override
    public void onStart(Observation.Context context) {
        // Recorded before dispatch so that calcDurationNanos has a start value even for contexts
        // that produce no span. The store methods overwrite it just before capturing the span's
        // millisecond start time.
        context.put(START_TIME_KEY, System.nanoTime());

        // Edge contexts get neither branch here, so no span is created for them and their stop and
        // error callbacks find nothing to update.
        if (context instanceof AgentObservationContext) {
            storeAgentSpanStart((AgentObservationContext) context);
        } else if (!(context instanceof GraphEdgeObservationContext)) {
            storeNodeSpanStart(context);
        }
    }

    @Override
    public void onStop(Observation.Context context) {
        // Returns -1 when no start time was stored. computeAccurateEndTime treats that as "use the
        // current wall-clock time".
        long durationNanos = calcDurationNanos(context);

        if (context instanceof AgentObservationContext) {
            storeAgentSpanStop((AgentObservationContext) context, durationNanos);
        } else if (!(context instanceof GraphEdgeObservationContext)) {
            storeNodeSpanStop(context, durationNanos);
        }
    }

    @Override
    public void onError(Observation.Context context) {
        long durationNanos = calcDurationNanos(context);

        if (context instanceof AgentObservationContext) {
            storeAgentSpanError((AgentObservationContext) context, durationNanos);
        } else if (!(context instanceof GraphEdgeObservationContext)) {
            storeNodeSpanError(context, durationNanos);
        }
    }

    // ======================================================================
    //  AgentObservationContext — Agent 自身的生命周期
    // ======================================================================

    private void storeAgentSpanStart(AgentObservationContext context) {
        // Only an exact Boolean.TRUE counts. A missing key or any other value treats the agent as
        // the main agent that owns the trace.
        boolean isSubAgent = Boolean.TRUE.equals(context.get("_nova.observation.isSubAgent"));

        NovaTraceContext traceCtx;
        if (isSubAgent) {
            traceCtx = resolveParentTraceContext(context);
        } else {
            traceCtx = createTraceContext(context);
        }

        // A null context means creation failed. In that case no span is stored and the pending
        // count is not touched, so the later stop or error callback finds no SPAN_DATA_KEY and
        // returns without doing anything.
        if (traceCtx == null) {
            return;
        }

        // Attaches the trace context to this observation so that NovaTraceContext.from can find it
        // again in storeAgentSpanStop and storeAgentSpanError.
        traceCtx.putTo(context);

        // 仅主 Agent 创建 Trace Row
        if (!isSubAgent && traceCtx.markStarted()) {
            // Runs only for a main agent, and only when markStarted reports true, so the trace row
            // is saved at most once per trace context. The query is the state's "input" entry, or
            // an empty string when the state, that key or its value is absent. A sub-agent that
            // fell back to a fresh context never writes a trace row.
            Map<String, Object> state = context.get("_nova.observation.input");
            Object input = state != null ? state.get("input") : null;
            String query = input != null ? input.toString() : "";
            TraceData traceData = TraceData.builder()
                    .traceId(traceCtx.getTraceId())
                    .internalRequestId(traceCtx.getInternalRequestId())
                    .conversationId(traceCtx.getConversationId())
                    .source(traceCtx.getSource())
                    .agentName(traceCtx.getAgentName())
                    .query(query)
                    .statusCode(StatusCode.UNSET)
                    .startTime(traceCtx.getStartTimeMillis())
                    .build();
            ObservationFactory.getTraceStorage().saveTraceStart(traceData, traceCtx.getLogContext());
        }

        Map<String, Object> attributes = buildSpanAttributes(context);

        // A main agent's span has no parent and becomes the root. A sub-agent nests under whatever
        // span is currently on top of the shared stack, typically the tool or node span that
        // launched it.
        String parentSpanId = isSubAgent ? traceCtx.peekSpanStack() : null;
        // Depth is the stack size read before this span is pushed. For example, a sub-agent
        // started under two open spans gets depth 2.
        int depth = traceCtx.getSpanStackSize();

        // Resets the nanosecond start right next to the currentTimeMillis start time below. This
        // keeps computeAccurateEndTime's millisecond base and nanosecond duration measured from
        // nearly the same instant, excluding the setup work done above.
        context.put(START_TIME_KEY, System.nanoTime());

        SpanData spanData = SpanData.builder()
                .traceId(traceCtx.getTraceId())
                .spanId(SpanData.generateSpanId())
                .parentSpanId(parentSpanId)
                .spanKind(SpanKind.INTERNAL)
                .spanType(SpanType.AGENT)
                .name("agent." + context.getAgentName())
                .startTime(System.currentTimeMillis())
                .attributes(attributes)
                .depth(depth)
                .hierarchyPath(buildHierarchyPath(context))
                .internalId(IdGenerator.getNextId())
                .internalRequestId(traceCtx.getInternalRequestId())
                .index(traceCtx.nextIndex())
                .build();

        // Must be stored before any early return path can run on stop. Stop and error rely on this
        // entry to find the span, and skip all work when it is absent.
        context.put(SPAN_DATA_KEY, spanData);

        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        storage.saveSpan(traceCtx.getInternalRequestId(), spanData, traceCtx.getLogContext());

        // Pushed after saving, so every span started afterward on this trace context takes this
        // span as its parent until it is popped.
        traceCtx.pushSpanStack(spanData.getSpanId());

        // 计数 +1
        traceCtx.incrementPending();
    }

    /**
     * Completes the agent span by merging output attributes, updating the stored span, releasing
     * it from the stack and closing the trace. It relies on the SpanData and trace context placed
     * in the observation by storeAgentSpanStart.
     */
    private void storeAgentSpanStop(AgentObservationContext context, long durationNanos) {
        NovaTraceContext traceCtx = NovaTraceContext.from(context);
        SpanData spanData = context.get(SPAN_DATA_KEY);
        if (traceCtx == null || spanData == null) {
            return;
        }

        spanData.setEndTime(computeAccurateEndTime(spanData, durationNanos));
        // OK is set only when no error is present, so an error status already written by
        // storeAgentSpanError is kept when stop follows.
        if (context.getError() == null) {
            spanData.setStatus(Status.OK);
        }

        Map<String, Object> outputAttrs = buildOutputAttributes(context);
        spanData.addAttributes(outputAttrs);
        // The name is rebuilt from the agent name as it stands at stop time, replacing the value
        // set at start.
        spanData.setName("agent." + context.getAgentName());

        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        storage.updateSpan(traceCtx.getInternalRequestId(), spanData.getSpanId(), spanData, traceCtx.getLogContext());
        // Marks the span as finished in the trace context, whether or not it can be popped below.
        traceCtx.markSpanInactive(spanData.getSpanId());

        String topSpanId = traceCtx.peekSpanStack();
        // Pops only when this span is the top. If a later span is still open above it, the stack
        // is left alone and this span stays in it, already marked inactive.
        if (spanData.getSpanId().equals(topSpanId)) {
            traceCtx.popSpanStack();
        }
        // Only a main agent that stopped without error writes an OK trace end here: a failed run
        // keeps the ERROR end from storeAgentSpanError, and a sub-agent shares its parent's trace
        // row, which the parent ends.
        if (context.getError() == null && !Boolean.TRUE.equals(context.get("_nova.observation.isSubAgent"))) {
            storage.updateTraceEnd(traceCtx.getInternalRequestId(), new Date().getTime(),
                    TraceDataStorage.StatusCode.OK, traceCtx.getLogContext());
        }

        // 计数 -1，并尝试级联传播
        traceCtx.decrementPendingAndTryComplete();
    }

    /**
     * Records failure on the already-stored span and, for a main agent, marks the trace end as
     * ERROR. End time, span stack and pending count are left untouched here; only the stop path
     * sets them.
     */
    private void storeAgentSpanError(AgentObservationContext context, long durationNanos) {
        NovaTraceContext traceCtx = NovaTraceContext.from(context);
        SpanData spanData = context.get(SPAN_DATA_KEY);
        if (traceCtx == null || spanData == null) {
            return;
        }

        Throwable error = context.getError();
        // Status.error receives the throwable even when it is null. Only a non-null throwable is
        // attached as an exception event.
        spanData.setStatus(Status.error(error));
        if (error != null) {
            spanData.addException(error);
        }

        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        storage.updateSpan(traceCtx.getInternalRequestId(), spanData.getSpanId(), spanData, traceCtx.getLogContext());
        // A sub-agent leaves the shared trace row to its parent.
        if (!Boolean.TRUE.equals(context.get("_nova.observation.isSubAgent"))) {
            storage.updateTraceEnd(traceCtx.getInternalRequestId(), new Date().getTime(),
                    TraceDataStorage.StatusCode.ERROR, traceCtx.getLogContext());
        }
    }


    // ======================================================================
    //  GraphEdgeObservationContext — 图路由决策
    // ======================================================================

    private void storeEdgeSpanStart(GraphEdgeObservationContext context) {
        NovaTraceContext traceCtx = NovaTraceContext.from(context);
        if (traceCtx == null) {
            return;
        }

        String parentSpanId = traceCtx.peekSpanStack();

        Map<String, Object> attributes = new HashMap<>();
        attributes.put("graph.edge.name", context.getGraphEdgeName());
        Object input = context.get("_nova.observation.input");
        if (input != null) {
            attributes.put("input", sanitizeAndSerialize(input));
        }

        List<String> hierarchyPath = new ArrayList<>();
        hierarchyPath.add("edge." + context.getGraphEdgeName());

        context.put(START_TIME_KEY, System.nanoTime());

        SpanData spanData = SpanData.builder()
                .traceId(traceCtx.getTraceId())
                .spanId(SpanData.generateSpanId())
                .parentSpanId(parentSpanId)
                .spanKind(SpanKind.INTERNAL)
                .spanType(SpanType.GRAPH)
                .name("edge." + context.getGraphEdgeName())
                .startTime(System.currentTimeMillis())
                .attributes(attributes)
                .depth(1)
                .hierarchyPath(hierarchyPath)
                .internalId(IdGenerator.getNextId())
                .internalRequestId(traceCtx.getInternalRequestId())
                .index(traceCtx.nextIndex())
                .build();

        context.put(SPAN_DATA_KEY, spanData);

        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        storage.saveSpan(traceCtx.getInternalRequestId(), spanData, traceCtx.getLogContext());
        traceCtx.pushSpanStack(spanData.getSpanId());

        // 计数 +1
        traceCtx.incrementPending();
    }

    private void storeEdgeSpanStop(GraphEdgeObservationContext context, long durationNanos) {
        NovaTraceContext traceCtx = NovaTraceContext.from(context);
        SpanData spanData = context.get(SPAN_DATA_KEY);
        if (traceCtx == null || spanData == null) {
            return;
        }

        spanData.setEndTime(computeAccurateEndTime(spanData, durationNanos));
        if (context.getError() == null) {
            spanData.setStatus(Status.OK);
        }

        Map<String, Object> outputAttrs = new HashMap<>();
        Object output = context.get("_nova.observation.output");
        if (output != null) {
            outputAttrs.put("output", sanitizeAndSerialize(output));
        }
        if (context.getNextNode() != null) {
            outputAttrs.put("graph.edge.nextNode", context.getNextNode());
        }
        Object edgeMetadata = context.get("_nova.observation.edgeMetadata");
        if (edgeMetadata instanceof Map) {
            Map<String, Object> metaMap = (Map<String, Object>) edgeMetadata;
            Object operationName = metaMap.get("nova_ai.operation.name");
            if (operationName != null) {
                String opStr = String.valueOf(operationName);
                if ("routing".equals(opStr) || "supervisor".equals(opStr)) {
                    spanData.setSpanType(SpanType.CHAT_MODEL);
                    spanData.setName("edge_model." + context.getGraphEdgeName());
                }
            }
            for (Map.Entry<String, Object> entry : metaMap.entrySet()) {
                if (entry.getValue() != null) {
                    outputAttrs.put(resolveMetadataKey(entry.getKey()), entry.getValue());
                }
            }
        }
        spanData.addAttributes(outputAttrs);

        if (spanData.getName().startsWith("edge.")) {
            spanData.setName("edge." + context.getGraphEdgeName());
        }

        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        storage.updateSpan(traceCtx.getInternalRequestId(), spanData.getSpanId(), spanData, traceCtx.getLogContext());
        traceCtx.markSpanInactive(spanData.getSpanId());

        String topSpanId = traceCtx.peekSpanStack();
        if (spanData.getSpanId().equals(topSpanId)) {
            traceCtx.popSpanStack();
        }

        // 计数 -1
        traceCtx.decrementPendingAndTryComplete();
    }

    private void storeEdgeSpanError(GraphEdgeObservationContext context, long durationNanos) {
        NovaTraceContext traceCtx = NovaTraceContext.from(context);
        SpanData spanData = context.get(SPAN_DATA_KEY);
        if (traceCtx == null || spanData == null) {
            return;
        }

        Throwable error = context.getError();
        spanData.setStatus(Status.error(error));
        if (error != null) {
            spanData.addException(error);
        }

        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        storage.updateSpan(traceCtx.getInternalRequestId(), spanData.getSpanId(), spanData, traceCtx.getLogContext());
    }

    // ======================================================================
    //  NodeObservationContext / AgentLlmObservationContext / AgentToolObservationContext / HookObservationContext
    // ======================================================================

    private void storeNodeSpanStart(Observation.Context context) {
        // Without a trace context, which is placed there only by an agent start, no span is
        // created. The matching stop and error callbacks then return early.
        NovaTraceContext traceCtx = NovaTraceContext.from(context);
        if (traceCtx == null) {
            return;
        }

        SpanType spanType;
        String spanName;
        Map<String, Object> attributes = new HashMap<>();

        // The checks run in this order and the first match wins. Each branch fixes the span type,
        // a name prefix and the identifying attributes for that kind of call.
        if (context instanceof AgentLlmObservationContext) {
            AgentLlmObservationContext llmCtx = (AgentLlmObservationContext) context;
            spanType = SpanType.CHAT_MODEL;
            spanName = "agent_llm." + llmCtx.getAgentName();
            attributes.put("agent.name", llmCtx.getAgentName());
            attributes.put("nova_ai.operation.name", "chat");
            attributes.put("nova_ai.request.model", llmCtx.getModelName());
            // The stream flag and tool count are stored as strings. For example, a streaming call
            // with 3 tools yields "true" and "3".
            attributes.put("nova.agent.llm.stream", String.valueOf(llmCtx.isStream()));
            attributes.put("nova.agent.llm.tool_count", String.valueOf(llmCtx.getToolCount()));
        } else if (context instanceof AgentToolObservationContext) {
            AgentToolObservationContext toolCtx = (AgentToolObservationContext) context;
            spanType = SpanType.TOOL_CALL;
            spanName = "agent_tool." + toolCtx.getToolName();
            attributes.put("agent.name", toolCtx.getAgentName());
            attributes.put("nova_ai.tool.name", toolCtx.getToolName());
            attributes.put("tool.arguments", toolCtx.getToolArguments());
        } else if (context instanceof HookObservationContext) {
            HookObservationContext skillCtx = (HookObservationContext) context;
            spanType = SpanType.SKILL;
            spanName = "agent_skill_hook." + skillCtx.getHookName();
            attributes.put("agent.name", skillCtx.getAgentName());
            attributes.put("nova.agent.skill_hook.name", skillCtx.getHookName());
        } else if (context instanceof NodeObservationContext) {
            NodeObservationContext nodeCtx = (NodeObservationContext) context;
            spanType = SpanType.GRAPH;
            spanName = "agent_node." + nodeCtx.getNodeName();
            attributes.put("agent.name", nodeCtx.getAgentName());
            attributes.put("nova.agent.node.name", nodeCtx.getNodeName());
        } else {
            // Unrecognized context types get no span, no stack push and no pending increment.
            return;
        }

        // The parent is read before this span is pushed, so it is the innermost open span. For an
        // LLM call inside an agent, that is the agent's span.
        String parentSpanId = traceCtx.peekSpanStack();
        Object input = context.get("_nova.observation.input");
        if (input != null) {
            attributes.put("input", sanitizeAndSerialize(input));
        }

        // Overwrites the start time taken in onStart so the nanosecond duration lines up with the
        // millisecond start time captured in the builder below.
        context.put(START_TIME_KEY, System.nanoTime());

        SpanData spanData = SpanData.builder()
                .traceId(traceCtx.getTraceId())
                .spanId(SpanData.generateSpanId())
                .parentSpanId(parentSpanId)
                .spanKind(SpanKind.INTERNAL)
                .spanType(spanType)
                .name(spanName)
                .startTime(System.currentTimeMillis())
                .attributes(attributes)
                .depth(traceCtx.getSpanStackSize())
                .hierarchyPath(buildNodeHierarchyPath(context))
                .internalId(IdGenerator.getNextId())
                .internalRequestId(traceCtx.getInternalRequestId())
                .index(traceCtx.nextIndex())
                .build();

        context.put(SPAN_DATA_KEY, spanData);

        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        storage.saveSpan(traceCtx.getInternalRequestId(), spanData, traceCtx.getLogContext());
        // After this push, spans started by later callbacks nest under this one until it is popped
        // in storeNodeSpanStop.
        traceCtx.pushSpanStack(spanData.getSpanId());

        // 计数 +1
        traceCtx.incrementPending();
    }

    /**
     * Mirrors storeAgentSpanStop for LLM, tool, hook and node spans, with one difference: the
     * trace end is not updated here.
     */
    private void storeNodeSpanStop(Observation.Context context, long durationNanos) {
        NovaTraceContext traceCtx = NovaTraceContext.from(context);
        SpanData spanData = context.get(SPAN_DATA_KEY);
        if (traceCtx == null || spanData == null) {
            return;
        }

        spanData.setEndTime(computeAccurateEndTime(spanData, durationNanos));
        if (context.getError() == null) {
            spanData.setStatus(Status.OK);
        }

        // Any exception during attribute building is logged inside the helper, so the span is
        // still updated even with partial attributes.
        Map<String, Object> outputAttrs = buildNodeOutputAttributes(context);
        spanData.addAttributes(outputAttrs);

        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        storage.updateSpan(traceCtx.getInternalRequestId(), spanData.getSpanId(), spanData, traceCtx.getLogContext());
        traceCtx.markSpanInactive(spanData.getSpanId());

        // Pops only when this span is on top. A span left below a still-open later span stays on
        // the stack but is already marked inactive.
        String topSpanId = traceCtx.peekSpanStack();
        if (spanData.getSpanId().equals(topSpanId)) {
            traceCtx.popSpanStack();
        }

        // 计数 -1，并尝试级联传播
        traceCtx.decrementPendingAndTryComplete();
    }

    /**
     * Marks the span as failed and writes the update. The end time, stack and pending count are
     * handled only in the stop path.
     */
    private void storeNodeSpanError(Observation.Context context, long durationNanos) {
        NovaTraceContext traceCtx = NovaTraceContext.from(context);
        SpanData spanData = context.get(SPAN_DATA_KEY);
        if (traceCtx == null || spanData == null) {
            return;
        }

        // For LLM calls, output metadata such as usage is copied straight into the span's
        // attributes here. Unlike the stop path, no keys are filtered out.
        if (context instanceof AgentLlmObservationContext) {
            Object outputMeta = context.get("_nova.observation.outputMetadata");
            if (outputMeta instanceof Map) {
                Map<String, Object> metaMap = (Map<String, Object>) outputMeta;
                for (Map.Entry<String, Object> entry : metaMap.entrySet()) {
                    if (entry.getValue() != null) {
                        spanData.getAttributes().put(resolveMetadataKey(entry.getKey()), entry.getValue());
                    }
                }
            }
        }

        Throwable error = context.getError();
        spanData.setStatus(Status.error(error));
        if (error != null) {
            spanData.addException(error);
        }

        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        storage.updateSpan(traceCtx.getInternalRequestId(), spanData.getSpanId(), spanData, traceCtx.getLogContext());
    }

    // ======================================================================
    //  工具方法
    // ======================================================================

    // 生成 traceId + internalRequestId，不创建 Trace Row
    private NovaTraceContext createTraceContext(AgentObservationContext context) {
        // Any failure is caught, including a config without a thread id, where threadId().get()
        // throws. The caller then receives null and skips creating a span.
        try {
            ObservationDataRequest logRequest = ObservationFactory.getTraceStorage().getRequestContext();
            Map<String, Object> logContext = logRequest.getContext();
            // Uses the storage's current request context for the internal request id and log
            // context. The config's thread id becomes the conversation id, and the source is fixed
            // to "ReactAgent".
            return NovaTraceContext.create(
                    logRequest.getInternalRequestId(),
                    context.getConfig().threadId().get(),
                    context.getAgentName(),
                    "ReactAgent",
                    logContext);
        } catch (Exception e) {
            log.debug("Failed to create NovaTraceContext for agent '{}'", context.getAgentName(), e);
            return null;
        }
    }

    // 从父 Agent 的配置元数据中取得 NovaTraceContext，取不到时新建一个
    private NovaTraceContext resolveParentTraceContext(AgentObservationContext context) {
        try {
            // Only a NovaTraceContext instance is accepted. Any other value, an absent key, or an
            // exception falls through to creating a fresh context.
            Object parentCtxObj = context.getConfig().metadata(AgentObservationLifecycleListener.PARENT_TRACE_CONTEXT_KEY).orElse(null);
            if (parentCtxObj instanceof NovaTraceContext) {
                return (NovaTraceContext) parentCtxObj;
            }
        } catch (Exception e) {
            log.debug("Failed to resolve parent NovaTraceContext for sub-agent '{}'", context.getAgentName(), e);
        }
        // A fallback context gets its own trace id. Because the caller still treats the agent as a
        // sub-agent, no trace row is written for it.
        return createTraceContext(context);
    }

    /**
     * Gathers the agent name, the sanitized input, and every non-null node metadata entry under a
     * resolved key. Metadata is added last, so an entry whose resolved key is "agent.name"
     * replaces the name.
     */
    private Map<String, Object> buildSpanAttributes(AgentObservationContext context) {
        Map<String, Object> attrs = new HashMap<>();
        try {
            attrs.put("agent.name", context.getAgentName());
            Object input = context.get("_nova.observation.input");
            if (input != null) {
                attrs.put("input", sanitizeAndSerialize(input));
            }
            Object nodeMetadata = context.get("_nova.observation.nodeMetadata");
            if (nodeMetadata instanceof Map) {
                Map<String, Object> metaMap = (Map<String, Object>) nodeMetadata;
                for (Map.Entry<String, Object> entry : metaMap.entrySet()) {
                    if (entry.getValue() != null) {
                        attrs.put(resolveMetadataKey(entry.getKey()), entry.getValue());
                    }
                }
            }
        } catch (Exception ex) {
            // Only the message is logged, and whatever attributes were added before the failure
            // are still returned.
            log.error("Error building agent span attributes: {}", ex.getMessage());
        }
        return attrs;
    }

    /**
     * Gathers the sanitized output and the non-null output metadata entries. These are merged into
     * the existing span attributes on stop, overwriting start attributes that share a key.
     */
    private Map<String, Object> buildOutputAttributes(AgentObservationContext context) {
        Map<String, Object> attrs = new HashMap<>();
        try {
            Object output = context.get("_nova.observation.output");
            if (output != null) {
                attrs.put("output", sanitizeAndSerialize(output));
            }
            Object outputMetadata = context.get("_nova.observation.outputMetadata");
            if (outputMetadata instanceof Map) {
                Map<String, Object> metaMap = (Map<String, Object>) outputMetadata;
                for (Map.Entry<String, Object> entry : metaMap.entrySet()) {
                    if (entry.getValue() != null) {
                        attrs.put(resolveMetadataKey(entry.getKey()), entry.getValue());
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Error building agent output attributes: {}", ex.getMessage());
        }
        return attrs;
    }

    /**
     * Agent spans always carry a single-element path, for example ["agent.planner"] for an agent
     * named planner, whatever their nesting depth.
     */
    private List<String> buildHierarchyPath(AgentObservationContext context) {
        List<String> path = new ArrayList<>();
        path.add("agent." + context.getAgentName());
        return path;
    }

    /**
     * Produces a two-element path, the owning agent followed by the call. For example, a tool
     * named search under agent planner gives ["agent.planner", "agent_tool.search"]. Unknown
     * context types give an empty list.
     */
    private List<String> buildNodeHierarchyPath(Observation.Context context) {
        List<String> path = new ArrayList<>();
        if (context instanceof AgentLlmObservationContext) {
            AgentLlmObservationContext llmCtx = (AgentLlmObservationContext) context;
            path.add("agent." + llmCtx.getAgentName());
            path.add("agent_llm." + llmCtx.getAgentName());
        } else if (context instanceof AgentToolObservationContext) {
            AgentToolObservationContext toolCtx = (AgentToolObservationContext) context;
            path.add("agent." + toolCtx.getAgentName());
            path.add("agent_tool." + toolCtx.getToolName());
        } else if (context instanceof HookObservationContext) {
            HookObservationContext skillCtx = (HookObservationContext) context;
            path.add("agent." + skillCtx.getAgentName());
            path.add("agent_skill_hook." + skillCtx.getHookName());
        } else if (context instanceof NodeObservationContext) {
            NodeObservationContext nodeCtx = (NodeObservationContext) context;
            path.add("agent." + nodeCtx.getAgentName());
            path.add("agent_node." + nodeCtx.getNodeName());
        }
        return path;
    }

    /**
     * LLM and tool contexts use their own helpers, while hooks and plain nodes record only the
     * sanitized output. The metadata merge that follows applies to all of them.
     */
    private Map<String, Object> buildNodeOutputAttributes(Observation.Context context) {
        Map<String, Object> attrs = new HashMap<>();
        try {
            if (context instanceof AgentLlmObservationContext) {
                buildLlmOutputAttrs((AgentLlmObservationContext) context, attrs);
            } else if (context instanceof AgentToolObservationContext) {
                buildToolOutputAttrs((AgentToolObservationContext) context, attrs);
            } else {
                Object output = context.get("_nova.observation.output");
                if (output != null) {
                    attrs.put("output", sanitizeAndSerialize(output));
                }
            }
            // Metadata is merged after the typed attributes, so a key such as
            // "nova_ai.usage.input_tokens" in the metadata replaces the value set by
            // buildLlmOutputAttrs.
            Object outputMetadata = context.get("_nova.observation.outputMetadata");
            if (outputMetadata instanceof Map) {
                Map<String, Object> metaMap = (Map<String, Object>) outputMetadata;
                for (Map.Entry<String, Object> entry : metaMap.entrySet()) {
                    // The "model.output" and "tool.output" entries are never copied. Every other
                    // non-null entry is kept under its resolved key.
                    if (entry.getValue() != null
                            && !"model.output".equals(entry.getKey())
                            && !"tool.output".equals(entry.getKey())) {
                        attrs.put(resolveMetadataKey(entry.getKey()), entry.getValue());
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Error building node output attributes: {}", ex.getMessage());
        }
        return attrs;
    }

    /**
     * Token counts are stringified and written only when present. For example, 120 input tokens
     * becomes "120" under nova_ai.usage.input_tokens.
     */
    private void buildLlmOutputAttrs(AgentLlmObservationContext llmCtx, Map<String, Object> attrs) {
        Object output = llmCtx.get("_nova.observation.output");
        if (output != null) {
            attrs.put("output", sanitizeAndSerialize(output));
        }
        if (llmCtx.getInputTokens() != null) {
            attrs.put("nova_ai.usage.input_tokens", String.valueOf(llmCtx.getInputTokens()));
        }
        if (llmCtx.getOutputTokens() != null) {
            attrs.put("nova_ai.usage.output_tokens", String.valueOf(llmCtx.getOutputTokens()));
        }
        if (llmCtx.getTotalTokens() != null) {
            attrs.put("nova_ai.usage.total_tokens", String.valueOf(llmCtx.getTotalTokens()));
        }
        if (llmCtx.getResponseModel() != null) {
            attrs.put("nova_ai.response.model", llmCtx.getResponseModel());
        }
    }

    /**
     * The raw tool result is stored as-is under tool.result, while the observed output goes
     * through sanitizing serialization.
     */
    private void buildToolOutputAttrs(AgentToolObservationContext toolCtx, Map<String, Object> attrs) {
        if (toolCtx.getToolResult() != null) {
            attrs.put("tool.result", toolCtx.getToolResult());
        }
        Object output = toolCtx.get("_nova.observation.output");
        if (output != null) {
            attrs.put("output", sanitizeAndSerialize(output));
        }
    }

    /**
     * Maps are copied before the internal keys are removed, so the caller's state map is never
     * modified. Any other value is serialized unchanged.
     */
    private String sanitizeAndSerialize(Object data) {
        if (data instanceof Map) {
            // For example, {"input":"hi","_graph_execution_id_":"x"} serializes as {"input":"hi"}.
            Map<String, Object> copy = new HashMap<>((Map<String, Object>) data);
            INTERNAL_STATE_KEYS.forEach(copy::remove);
            return JsonParser.toJson(copy);
        }
        return JsonParser.toJson(data);
    }

    /**
     * Namespaced keys pass through unchanged, while everything else is prefixed. For example,
     * "temperature" becomes "agent.temperature" and "nova.agent.node.name" stays as it is.
     */
    private String resolveMetadataKey(String key) {
        if (key.startsWith("nova_ai.") || key.startsWith("nova.")) {
            return key;
        }
        return "agent." + key;
    }

    /**
     * 使用 System.nanoTime() 测得的耗时计算 endTime。
     * 原理：endTime = startTime（System.currentTimeMillis）+ duration（纳秒转毫秒）
     * 这样即使系统时钟发生调整，endTime 仍能正确反映实际执行时长。
     */
    private long computeAccurateEndTime(SpanData spanData, long durationNanos) {
        // Example: with a start time of 1,000 ms and a duration of 2,500,000 ns, the end time is
        // 1,002 ms, since integer division drops the half millisecond. A duration of 0 or -1 falls
        // back to the current wall-clock time.
        if (durationNanos > 0) {
            return spanData.getStartTime() + (durationNanos / 1_000_000L);
        }
        return System.currentTimeMillis();
    }

    /**
     * Relies on START_TIME_KEY holding a Long written by onStart or a store method.
     */
    private long calcDurationNanos(Observation.Context context) {
        Long startNanos = context.get(START_TIME_KEY);
        if (startNanos == null) {
            // The sentinel -1 signals a missing start time, and computeAccurateEndTime checks for
            // it by accepting only positive durations.
            return -1;
        }
        return System.nanoTime() - startNanos;
    }
}
