/*
 * Turns graph lifecycle callbacks into a tree of Micrometer observations, one tree per agent run.
 * onStart at the start sentinel opens a root observation and stores it in a static map keyed by
 * the execution ID taken from state. Every later callback looks that entry up and does nothing
 * when it is missing. before/after open and close one child observation per node, choosing an LLM,
 * tool, hook or generic kind by node ID; beforeEdge/afterEdge do the same for edges and may emit
 * LLM counters. onComplete at the end sentinel, or onError, removes the entry and stops the root.
 */
package kd.ai.nova.graph.agent.observation;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.tool.ToolExecutionRequest;
import kd.ai.nova.graph.GraphLifecycleListener;
import kd.ai.nova.graph.RunnableConfig;
import kd.ai.nova.graph.agent.observation.hook.DefaultHookObservationConvention;
import kd.ai.nova.graph.agent.observation.hook.HookObservationContext;
import kd.ai.nova.graph.agent.observation.hook.HookObservationDocumentation;
import kd.ai.nova.graph.agent.observation.llm.AgentLlmObservationContext;
import kd.ai.nova.graph.agent.observation.llm.AgentLlmObservationDocumentation;
import kd.ai.nova.graph.agent.observation.llm.DefaultAgentLlmObservationConvention;
import kd.ai.nova.graph.agent.observation.node.DefaultNodeObservationConvention;
import kd.ai.nova.graph.agent.observation.node.NodeObservationContext;
import kd.ai.nova.graph.agent.observation.node.NodeObservationDocumentation;
import kd.ai.nova.graph.agent.observation.tool.AgentToolObservationContext;
import kd.ai.nova.graph.agent.observation.tool.AgentToolObservationDocumentation;
import kd.ai.nova.graph.agent.observation.tool.DefaultAgentToolObservationConvention;
import kd.ai.nova.graph.observation.edge.DefaultGraphEdgeObservationConvention;
import kd.ai.nova.graph.observation.edge.GraphEdgeObservationContext;
import kd.ai.nova.graph.observation.edge.GraphEdgeObservationDocumentation;
import kd.ai.nova.graph.utils.TypeRef;
import kd.ai.nova.observation.trace.NovaTraceContext;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.SpanType;
import kd.ai.nova.observation.trace.StatusCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent-level adapter: manages {@link AgentObservationContext} lifecycle and implements
 * {@link GraphLifecycleListener} callbacks via the observation pattern.
 *
 * <p>Each agent invocation gets a fresh {@link AgentObservationContext}, bound to the
 * execution ID via ConcurrentHashMap. All node observations for the agent hang under that
 * root observation.
 */
public class AgentObservationLifecycleListener implements GraphLifecycleListener {

    private static final Logger log = LoggerFactory.getLogger(AgentObservationLifecycleListener.class);
    /**
     * Config metadata key whose presence marks a run as a sub-agent nested in another trace. Such
     * a run stops its own root observation but leaves trace completion to its parent.
     */
    public static final String PARENT_TRACE_CONTEXT_KEY = "_PARENT_TRACE_CONTEXT_";
    /**
     * Static, so it is shared by every listener instance in the process, keyed by the
     * "_graph_execution_id_" value in graph state. An entry lives from the start sentinel until
     * stopAgentObservation removes it. A second start with the same ID replaces the earlier entry
     * without stopping it.
     */
    private static final Map<String, AgentObservationState> CONTEXTS = new ConcurrentHashMap<>();

    /**
     * Registry used for the root observation and for every node and edge child observation this
     * listener creates.
     */
    private final ObservationRegistry observationRegistry;

    public AgentObservationLifecycleListener(ObservationRegistry observationRegistry) {
        this.observationRegistry = observationRegistry;
    }

    /**
     * Get the NovaTraceContext for the given execution ID.
     */
    public static NovaTraceContext getTraceContext(String executionId) {
        // Returns null both before the run has started and after it has completed or failed,
        // because stopAgentObservation removes the entry first.
        AgentObservationState state = CONTEXTS.get(executionId);
        if (state != null) {
            return NovaTraceContext.from(state.context);
        }
        return null;
    }

    /**
     * Get a forked branch NovaTraceContext for a specific parallel branch node.
     */
    public static NovaTraceContext getBranchTraceContext(String executionId, String nodeId) {
        AgentObservationState agentState = CONTEXTS.get(executionId);
        if (agentState != null) {
            // Branch contexts exist only for generic nodes whose state named a parallel parent
            // that had span data (see startGenericNodeObservation). Any other node, or a node
            // whose after() has already run, gives null.
            Observation.Context nodeCtx = agentState.nodeContexts.get(nodeId);
            if (nodeCtx != null) {
                Object branchCtx = nodeCtx.get("_branch_trace_ctx_");
                if (branchCtx instanceof NovaTraceContext) {
                    return (NovaTraceContext) branchCtx;
                }
            }
        }
        return null;
    }

    @Override
    public void onStart(String nodeId, Map<String, Object> state, RunnableConfig config) {
        // Only the start sentinel opens the agent-level observation; onStart for any other node ID
        // is ignored.
        if ("__START__".equals(nodeId)) {
            startAgentObservation(state, config);
        }
    }

    @Override
    public void before(String nodeId, Map<String, Object> state, RunnableConfig config, Long curTime) {
        // Every node and edge callback begins the same way: no execution ID in state, or no live
        // agent entry, means nothing is recorded.
        String executionId = (String) state.get("_graph_execution_id_");
        if (executionId == null) return;

        AgentObservationState agentState = CONTEXTS.get(executionId);
        if (agentState == null) return;

        // Node IDs are checked in this order, so "model" and "tool" win even if they ended with a
        // hook suffix. For example, "skill.before" is a hook and "planner" is generic.
        if ("model".equals(nodeId)) {
            startLlmNodeObservation(nodeId, state, config, agentState);
        }
        else if ("tool".equals(nodeId)) {
            startToolNodeObservation(nodeId, state, config, agentState);
        }
        else if (isHookNode(nodeId)) {
            startSkillHookNodeObservation(nodeId, state, config, agentState);
        } else {
            startGenericNodeObservation(nodeId, state, config, agentState);
        }
    }

    @Override
    public void after(String nodeId, Map<String, Object> state, RunnableConfig config, Long curTime) {
        String executionId = (String) state.get("_graph_execution_id_");
        if (executionId == null) return;

        AgentObservationState agentState = CONTEXTS.get(executionId);
        if (agentState == null) return;

        // Works for every node kind, because the start methods all store into the same three maps
        // keyed by node ID.
        stopNodeObservation(nodeId, state, agentState);
    }

    @Override
    public void onComplete(String nodeId, Map<String, Object> state, RunnableConfig config) {
        // Only the end sentinel closes the run successfully; completion of any other node leaves
        // the root observation open.
        if ("__END__".equals(nodeId)) {
            stopAgentObservation(state, true, null);
        }
    }

    @Override
    public void onError(String nodeId, Map<String, Object> state, Throwable ex, RunnableConfig config) {
        String executionId = (String) state.get("_graph_execution_id_");
        if (executionId != null) {
            AgentObservationState agentState = CONTEXTS.get(executionId);
            if (agentState != null) {
                // Clean up orphaned edge/node observations to prevent leaks
                cleanupEdgeObservations(agentState, ex);
                cleanupNodeObservations(agentState, nodeId, state, ex);
            }
        }
        // Runs whatever nodeId failed, so any error ends the whole agent observation and marks the
        // trace with ERROR status.
        stopAgentObservation(state, false, ex);
    }

    @Override
    public void beforeEdge(String sourceNodeId, Map<String, Object> state, RunnableConfig config) {
        String executionId = (String) state.get("_graph_execution_id_");
        if (executionId == null) return;

        AgentObservationState agentState = CONTEXTS.get(executionId);
        if (agentState == null) return;

        startEdgeObservation(sourceNodeId, state, config, agentState);
    }

    @Override
    public void afterEdge(String sourceNodeId, String nextNodeId, Map<String, Object> state, RunnableConfig config) {
        String executionId = (String) state.get("_graph_execution_id_");
        if (executionId == null) return;

        AgentObservationState agentState = CONTEXTS.get(executionId);
        if (agentState == null) return;

        stopEdgeObservation(sourceNodeId, nextNodeId, state, agentState);
    }

    /**
     * Builds the root context from config metadata, starts it and records it in CONTEXTS; all
     * later node and edge observations use it as their parent.
     */
    private void startAgentObservation(Map<String, Object> state, RunnableConfig config) {
        String executionId = (String) state.get("_graph_execution_id_");
        if (executionId == null) return;

        // A missing "_AGENT_" value gives an empty name, which yields the context name "agent."
        // and the observation name ".start".
        String agentName = config.metadata("_AGENT_", new TypeRef<String>() {}).orElse("");
        // Strip "subgraph_" prefix from sub-agent names.
        if (agentName.startsWith("subgraph_")) {
            agentName = agentName.substring("subgraph_".length());
        }
        String description = config.metadata("_AGENT_DESC_", new TypeRef<String>() {}).orElse("");

        // ── Create AgentObservationContext (parent context for the agent observation) ──
        AgentObservationContext agentCtx = new AgentObservationContext(agentName, config);
        agentCtx.setName("agent." + agentName);

        // Detect sub-agent: _PARENT_TRACE_CONTEXT_ in Config metadata indicates this is a sub-agent.
        // Sub-agents are nested inside the parent trace and should NOT call requestComplete.
        boolean isSubAgent = config.metadata(PARENT_TRACE_CONTEXT_KEY).isPresent();
        if (isSubAgent) {
            agentCtx.put("_nova.observation.isSubAgent", Boolean.TRUE);
        }

        // Build nodeMetadata with agent name and description.
        Map<String, Object> agentMeta = new HashMap<>();
        agentMeta.put("agentName", agentName);
        if (description != null) agentMeta.put("description", description);
        agentCtx.put("_nova.observation.nodeMetadata", agentMeta);

        // Stash input on the root context
        agentCtx.put("_nova.observation.input", state);

        // The observation is started and then its scope opened, making it current for this thread.
        // Both handles are kept so the scope can be closed when the run ends.
        Observation observation = Observation.createNotStarted(agentName + ".start", () -> agentCtx, observationRegistry);
        observation.start();
        Observation.Scope scope = observation.openScope();

        CONTEXTS.put(executionId, new AgentObservationState(observation, scope, agentCtx));
    }

    private void stopAgentObservation(Map<String, Object> state, boolean success, Throwable ex) {
        String executionId = (String) state.get("_graph_execution_id_");
        if (executionId == null) return;

        // The entry is removed before anything else, so callbacks arriving for this execution
        // after this point find nothing and return early.
        AgentObservationState agentState = CONTEXTS.remove(executionId);
        if (agentState == null) return;

        if (success) {
            // Prefer model.output metadata (AiMessage),
            // fall back to the last message in state if it is an AiMessage.
            Object finalOutput = extractModelOutputFromMetadata(state);
            if (finalOutput == null) {
                finalOutput = extractLastAiMessage(state);
            }
            // Stash output on the root context
            agentState.context.put("_nova.observation.output", finalOutput != null ? finalOutput : state);
        } else if (ex != null) {
            agentState.observation.error(ex);
        }

        // The finally block closes the scope even when stop() throws, so this thread's current
        // observation is reset either way.
        try {
            agentState.observation.stop();
        } finally {
            agentState.scope.close();
        }

        // Request trace completion.
        // Skip for sub-agents: they are nested inside the parent trace and the parent
        // owns the lifecycle.
        Object isSubAgent = agentState.context.get("_nova.observation.isSubAgent");
        if (!Boolean.TRUE.equals(isSubAgent)) {
            // A failed completion request is logged at debug and swallowed, so ending the run
            // never throws from here.
            try {
                NovaTraceContext traceCtx = NovaTraceContext.from(agentState.context);
                if (traceCtx != null) {
                    traceCtx.requestComplete(success ? StatusCode.OK : StatusCode.ERROR);
                }
            } catch (Exception e) {
                log.debug("Failed to request trace chain completion", e);
            }
        }
    }

    /** Node ID suffixes that mark skill hook nodes. */
    private static final Set<String> HOOK_SUFFIXES = new HashSet<>(Arrays.asList(
            ".before",
            ".after",
            ".beforeModel",
            ".afterModel"
    ));

    /**
     * A plain suffix test: "search.afterModel" matches, while "beforeModel" alone does not because
     * it lacks the leading dot.
     */
    private static boolean isHookNode(String nodeId) {
        for (String suffix : HOOK_SUFFIXES) {
            if (nodeId.endsWith(suffix)) return true;
        }
        return false;
    }

    /**
     * Edge entries are keyed by source node ID. A second beforeEdge from the same source before
     * its afterEdge replaces the stored handles, and only the newer ones are then closed.
     */
    private void startEdgeObservation(String sourceNodeId, Map<String, Object> state,
                                      RunnableConfig config, AgentObservationState agentState) {
        GraphEdgeObservationContext edgeCtx = GraphEdgeObservationContext.builder()
                .graphEdgeName(sourceNodeId)
                .state(state)
                .nextNode(null) // will be populated in afterEdge
                .build();

        // Inherit agent-level trace context and stash edge input
        NovaTraceContext traceCtx = NovaTraceContext.from(agentState.context);
        if (traceCtx != null) {
            traceCtx.putTo(edgeCtx);
            edgeCtx.put("_nova.observation.spanType", SpanType.CHAT_MODEL);
            edgeCtx.put("_nova.observation.input", state);
        }

        Observation edgeObs = GraphEdgeObservationDocumentation.GRAPH_EDGE
                .observation(null,
                        new DefaultGraphEdgeObservationConvention(),
                        () -> edgeCtx,
                        observationRegistry)
                .parentObservation(agentState.observation);
        edgeObs.start();

        Observation.Scope scope = edgeObs.openScope();

        agentState.edgeObservations.put(sourceNodeId, edgeObs);
        agentState.edgeScopes.put(sourceNodeId, scope);
        agentState.edgeContexts.put(sourceNodeId, edgeCtx);
    }

    private void stopEdgeObservation(String sourceNodeId, String nextNodeId,
                                     Map<String, Object> state, AgentObservationState agentState) {
        // Close scope first regardless of whether edge observation exists
        Observation.Scope scope = agentState.edgeScopes.remove(sourceNodeId);
        if (scope != null) {
            scope.close();
        }
        Observation edgeObs = agentState.edgeObservations.remove(sourceNodeId);
        // An afterEdge with no matching beforeEdge, for example after error cleanup has cleared
        // the maps, only closes a leftover scope.
        if (edgeObs == null) return;

        GraphEdgeObservationContext edgeCtx = agentState.edgeContexts.remove(sourceNodeId);
        if (edgeCtx != null) {
            // Populate next node before stopping
            edgeCtx.setNextNode(nextNodeId);
            // Stash edge output
            edgeCtx.put("_nova.observation.output", "nextNode=" + nextNodeId);
            // Extract _edge_metadata from state if present
            try {
                Object edgeMetaObj = state.get("_edge_metadata");
                // Tags and counters come only from an "_edge_metadata" map in state at the moment
                // afterEdge runs. Any failure while reading it is logged at debug, and the edge is
                // still stopped below.
                if (edgeMetaObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> edgeMeta = (Map<String, Object>) edgeMetaObj;
                    edgeCtx.put("_nova.observation.edgeMetadata", edgeMeta);
                    // Enrich edge span with gen_ai high cardinality tags
                    // from _edge_metadata.
                    enrichEdgeGenAiMetrics(edgeObs, edgeMeta);
                    // Generate LLM edge metrics
                    generateEdgeLlmMetrics(edgeMeta, agentState);
                }
            } catch (Exception e) {
                log.debug("Failed to extract _edge_metadata for edge from {}", sourceNodeId, e);
            }
        }
        edgeObs.stop();
    }

    /**
     * Enrich edge span with gen_ai.* high cardinality attributes from _edge_metadata.
     */
    private void enrichEdgeGenAiMetrics(Observation observation, Map<String, Object> metadata) {
        // Each present key is copied under its own name as a string tag. Absent keys add nothing,
        // so the set of tags can differ between edges.
        addHighCardinalityIfPresent(observation, metadata, "nova_ai.response.model");
        addHighCardinalityIfPresent(observation, metadata, "nova_ai.usage.input_tokens");
        addHighCardinalityIfPresent(observation, metadata, "nova_ai.usage.output_tokens");
        addHighCardinalityIfPresent(observation, metadata, "nova_ai.usage.total_tokens");
        addHighCardinalityIfPresent(observation, metadata, "nova_ai.operation.name");
        addHighCardinalityIfPresent(observation, metadata, "nova_ai.system");
    }

    /**
     * 从 edge metadata 生成 LLM 相关指标。
     * 在每次 LLM edge 完成时调用，将 model/tokens/duration 转化为 Micrometer 指标。
     */
    private void generateEdgeLlmMetrics(Map<String, Object> edgeMeta, AgentObservationState agentState) {
        // Edges whose metadata lacks an operation name are treated as non-LLM edges and produce no
        // counters.
        if (edgeMeta.get("nova_ai.operation.name") == null) return;

        // The meter registry comes from the factory's shared config, not from the observation
        // registry passed to this listener. When it is null, no counters are produced.
        MeterRegistry meterRegistry = AgentObservationFactory.getObservationRegistryConfig().getMeterRegistry();
        if (meterRegistry == null) return;

        String agentName = agentState.context.getAgentName() != null
                ? agentState.context.getAgentName() : "unknown";
        String conversationId = agentState.context.getConfig() != null
                ? agentState.context.getConfig().threadId().orElse("unknown") : "unknown";
        String model = edgeMeta.getOrDefault("nova_ai.response.model", "unknown").toString();
        // This counter is also incremented by startLlmNodeObservation, so every model node start
        // and every counted LLM edge each take the next number.
        int callSeq = agentState.llmCallSeq.incrementAndGet();

        // Each counter is registered and incremented in turn. An exception, such as a parse
        // failure, stops the remaining ones, while those already incremented keep their counts.
        try {
            // LLM 调用次数
            Counter.builder("nova.ai.agent.llm.invocations")
                    .tag("agent_name", agentName)
                    .tag("model", model)
                    .tag("conversation_id", conversationId)
                    .tag("stream", "false")
                    .tag("success", "true")
                    .description("The number of Agent LLM node invocations")
                    .register(meterRegistry)
                    .increment();

            // LLM 调用耗时（仅在 edge metadata 中有 duration 时记录）
            Object durationObj = edgeMeta.get("nova_ai.edge.duration_ms");
            if (durationObj != null) {
                // Duration is added as a counter increment, so for example "1500" adds 1500 to the
                // total. A non-integer string such as "1500.5" throws here, which also skips both
                // token counters.
                long durationMs = Long.parseLong(String.valueOf(durationObj));
                Counter.builder("nova.ai.agent.llm.duration")
                        .tag("agent_name", agentName).tag("model", model)
                        .tag("conversation_id", conversationId).tag("call_seq", String.valueOf(callSeq))
                        .tag("status", "true").description("Agent LLM call duration in milliseconds")
                        .register(meterRegistry)
                        .increment(durationMs);
            }

            // gen_ai 标准 token 使用量
            Object inputTokens = edgeMeta.get("nova_ai.usage.input_tokens");
            if (inputTokens != null) {
                Counter.builder("nova_ai.client.token.usage")
                        .tag("nova_ai.system", "nova").tag("nova_ai.token.type", "input")
                        .tag("agent_name", agentName).tag("model", model)
                        .tag("conversation_id", conversationId).tag("call_seq", String.valueOf(callSeq))
                        .description("GenAI client token usage")
                        .register(meterRegistry)
                        .increment(Double.parseDouble(String.valueOf(inputTokens)));
            }
            Object outputTokens = edgeMeta.get("nova_ai.usage.output_tokens");
            if (outputTokens != null) {
                Counter.builder("nova_ai.client.token.usage")
                        .tag("nova_ai.system", "nova").tag("nova_ai.token.type", "output")
                        .tag("agent_name", agentName).tag("model", model)
                        .tag("conversation_id", conversationId).tag("call_seq", String.valueOf(callSeq))
                        .description("GenAI client token usage")
                        .register(meterRegistry)
                        .increment(Double.parseDouble(String.valueOf(outputTokens)));
            }
        } catch (Exception e) {
            log.debug("Failed to generate Edge LLM metrics for agent '{}'", agentName, e);
        }
    }

    /**
     * String.valueOf means any non-null value, including a number or a map, becomes a tag string.
     */
    private void addHighCardinalityIfPresent(Observation observation, Map<String, Object> metadata, String key) {
        Object value = metadata.get(key);
        if (value != null) {
            observation.highCardinalityKeyValue(key, String.valueOf(value));
        }
    }

    /**
     * Hook nodes get their own observation kind, named by the full node ID, and are tagged with
     * the SKILL span type.
     */
    private void startSkillHookNodeObservation(String nodeId, Map<String, Object> state,
                                                RunnableConfig config, AgentObservationState agentState) {
        HookObservationContext skillCtx = HookObservationContext.builder()
                .agentName(agentState.context.getAgentName())
                .hookName(nodeId)
                .build();

        // Inherit agent-level trace context and stash input
        NovaTraceContext traceCtx = NovaTraceContext.from(agentState.context);
        if (traceCtx != null) {
            traceCtx.putTo(skillCtx);
            skillCtx.put("_nova.observation.spanType", SpanType.SKILL);
            skillCtx.put("_nova.observation.input", state);
        }

        Observation nodeObs = HookObservationDocumentation.AGENT_SKILL_HOOK.observation(null,
                new DefaultHookObservationConvention(), () -> skillCtx, observationRegistry)
                .parentObservation(agentState.observation);
        nodeObs.start();

        // All node kinds are stored under the same node ID key, so stopNodeObservation and the
        // error cleanup handle them alike.
        Observation.Scope scope = nodeObs.openScope();
        agentState.nodeObservations.put(nodeId, nodeObs);
        agentState.nodeScopes.put(nodeId, scope);
        agentState.nodeContexts.put(nodeId, skillCtx);
    }

    /**
     * Any node that is not "model", "tool" or a hook comes here, including parallel parent nodes
     * and their branches.
     */
    private void startGenericNodeObservation(String nodeId, Map<String, Object> state,
                                             RunnableConfig config, AgentObservationState agentState) {
        NodeObservationContext nodeCtx = NodeObservationContext.builder()
                .agentName(agentState.context.getAgentName())
                .nodeName(nodeId)
                .build();

        // Inherit agent-level trace context and stash input.
        // For parallel branch nodes, use a context forked from the
        // parallel parent node's span.
        NovaTraceContext traceCtx = NovaTraceContext.from(agentState.context);
        if (traceCtx != null) {
            // The parallel parent must already have a live entry in nodeContexts, meaning its
            // before() ran and its after() has not.
            String parallelParentId = (String) state.get("_parallel_parent_node_id_");
            if (parallelParentId != null) {
                // This node is a parallel branch — use forked context from ParallelNode
                Observation.Context parallelNodeCtx = agentState.nodeContexts.get(parallelParentId);
                if (parallelNodeCtx != null) {
                    // The parent's span data is read from its context, where it is expected to
                    // have been placed under this key after its observation started. Without it,
                    // the branch falls back to the plain agent trace context.
                    SpanData parallelSpanData = parallelNodeCtx.get("_nova.observation.spanData");
                    if (parallelSpanData != null) {
                        // The branch context is forked from the parent's span ID, so the branch
                        // span nests under the parallel node rather than directly under the agent
                        // root.
                        NovaTraceContext forkedCtx = traceCtx.forkForBranch(parallelSpanData.getSpanId());
                        forkedCtx.putTo(nodeCtx);
                        // Also stash on context so getBranchTraceContext() can find it
                        nodeCtx.put("_branch_trace_ctx_", forkedCtx);
                    } else {
                        traceCtx.putTo(nodeCtx);
                    }
                } else {
                    traceCtx.putTo(nodeCtx);
                }
            } else {
                traceCtx.putTo(nodeCtx);
            }
            nodeCtx.put("_nova.observation.spanType", SpanType.GRAPH);
            nodeCtx.put("_nova.observation.input", state);
        }

        Observation nodeObs = NodeObservationDocumentation.AGENT_NODE.observation(null,
                new DefaultNodeObservationConvention(), () -> nodeCtx, observationRegistry)
                .parentObservation(agentState.observation);
        nodeObs.start();

        Observation.Scope scope = nodeObs.openScope();
        agentState.nodeObservations.put(nodeId, nodeObs);
        agentState.nodeScopes.put(nodeId, scope);
        agentState.nodeContexts.put(nodeId, nodeCtx);
    }

    private void startLlmNodeObservation(String nodeId, Map<String, Object> state,
                                         RunnableConfig config, AgentObservationState agentState) {
        // Streaming is assumed unless config metadata "_stream_" holds a Boolean; a value such as
        // the string "false" leaves it true.
        boolean stream = true;
        if (config != null) {
            Object streamObj = config.metadata("_stream_").orElse(null);
            if (streamObj instanceof Boolean) stream = (Boolean) streamObj;
        }

        AgentLlmObservationContext llmCtx = AgentLlmObservationContext.builder()
                .agentName(agentState.context.getAgentName())
                .modelName("unknown")
                .stream(stream)
                .toolCount(0)
                .build();

        // Extract conversationId from Config threadId for context propagation
        String conversationId = agentState.context.getConfig() != null
                ? agentState.context.getConfig().threadId().orElse("unknown") : "unknown";
        llmCtx.put("_nova.observation.conversationId", conversationId);
        // The first model node of a run gets call sequence 1. Edge metric generation draws from
        // the same counter.
        llmCtx.setCallSeq(agentState.llmCallSeq.incrementAndGet());

        // Inherit agent-level trace context and stash input
        NovaTraceContext traceCtx = NovaTraceContext.from(agentState.context);
        if (traceCtx != null) {
            traceCtx.putTo(llmCtx);
            llmCtx.put("_nova.observation.spanType", SpanType.CHAT_MODEL);
            llmCtx.put("_nova.observation.input", state);
        }

        Observation nodeObs = AgentLlmObservationDocumentation.AGENT_LLM.observation(null,
                new DefaultAgentLlmObservationConvention(), () -> llmCtx, observationRegistry)
                .parentObservation(agentState.observation);
        nodeObs.start();

        Observation.Scope scope = nodeObs.openScope();
        agentState.nodeObservations.put(nodeId, nodeObs);
        agentState.nodeScopes.put(nodeId, scope);
        agentState.nodeContexts.put(nodeId, llmCtx);
    }

    private void startToolNodeObservation(String nodeId, Map<String, Object> state,
                                          RunnableConfig config, AgentObservationState agentState) {
        // These defaults stay when the last message is not an AiMessage or holds no tool requests.
        // Any exception while reading also leaves them, after a debug log.
        String toolName = "unknown";
        String toolArguments = "{}";
        try {
            Object messagesObj = state.get("messages");
            if (messagesObj instanceof List) {
                List<?> messages = (List<?>) messagesObj;
                if (!messages.isEmpty()) {
                    Object lastMsg = messages.get(messages.size() - 1);
                    if (lastMsg instanceof AiMessage) {
                        AiMessage aiMsg = (AiMessage) lastMsg;
                        List<ToolExecutionRequest> requests = aiMsg.toolExecutionRequests();
                        if (requests != null && !requests.isEmpty()) {
                            // A single request is recorded as is. Several are joined, so requests
                            // search({"q":1}) and calc({"x":2}) give name "search,calc" and
                            // arguments "search={"q":1}; calc={"x":2}".
                            if (requests.size() == 1) {
                                toolName = requests.get(0).name();
                                toolArguments = requests.get(0).arguments();
                            } else {
                                StringBuilder names = new StringBuilder();
                                StringBuilder args = new StringBuilder();
                                for (ToolExecutionRequest req : requests) {
                                    if (names.length() > 0) names.append(",");
                                    names.append(req.name());
                                    if (args.length() > 0) args.append("; ");
                                    args.append(req.name()).append("=").append(req.arguments());
                                }
                                toolName = names.toString();
                                toolArguments = args.toString();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to extract tool info from state", e);
        }

        AgentToolObservationContext toolCtx = AgentToolObservationContext.builder()
                .agentName(agentState.context.getAgentName())
                .toolName(toolName)
                .toolArguments(toolArguments)
                .build();

        // Extract conversationId from Config threadId for context propagation
        String conversationId = agentState.context.getConfig() != null
                ? agentState.context.getConfig().threadId().orElse("unknown") : "unknown";
        toolCtx.put("_nova.observation.conversationId", conversationId);
        // Tool calls keep a separate sequence from LLM calls, so the first tool node of a run is
        // call 1.
        toolCtx.setCallSeq(agentState.toolCallSeq.incrementAndGet());

        // Inherit agent-level trace context and stash input
        NovaTraceContext traceCtx = NovaTraceContext.from(agentState.context);
        if (traceCtx != null) {
            traceCtx.putTo(toolCtx);
            toolCtx.put("_nova.observation.spanType", SpanType.TOOL_CALL);
            toolCtx.put("_nova.observation.input", state);
        }

        Observation nodeObs = AgentToolObservationDocumentation.AGENT_TOOL.observation(null,
                new DefaultAgentToolObservationConvention(), () -> toolCtx, observationRegistry)
                .parentObservation(agentState.observation);
        nodeObs.start();

        Observation.Scope scope = nodeObs.openScope();
        agentState.nodeObservations.put(nodeId, nodeObs);
        agentState.nodeScopes.put(nodeId, scope);
        agentState.nodeContexts.put(nodeId, toolCtx);
    }

    private void stopNodeObservation(String nodeId, Map<String, Object> state, AgentObservationState agentState) {
        // Close scope first regardless of whether node observation exists
        Observation.Scope scope = agentState.nodeScopes.remove(nodeId);
        if (scope != null) {
            scope.close();
        }
        Observation nodeObs = agentState.nodeObservations.remove(nodeId);
        if (nodeObs == null) return;

        Observation.Context nodeCtx = agentState.nodeContexts.remove(nodeId);
        if (nodeCtx != null) {
            // Read metadata from state
            Object nodeMetaObj = state.get("_node_metadata");

            // Stash output before stopping the observation.
            if (nodeCtx instanceof AgentLlmObservationContext) {
                Object modelOutput = null;
                if (nodeMetaObj instanceof Map) {
                    // For an LLM node, output is taken from "model.output", then the last
                    // AiMessage in state, then the raw messages list.
                    modelOutput = ((Map<?, ?>) nodeMetaObj).get("model.output");
                }
                // Fallback: extract last AiMessage from state if model.output was not stored
                if (modelOutput == null) {
                    modelOutput = extractLastAiMessage(state);
                    // When the fallback finds an AiMessage, it is also written back into the
                    // metadata map, so later readers, including stopAgentObservation, see it under
                    // "model.output".
                    if (modelOutput != null && nodeMetaObj instanceof Map) {
                        ((Map<String, Object>) nodeMetaObj).put("model.output", modelOutput);
                    }
                }
                nodeCtx.put("_nova.observation.output", modelOutput != null ? modelOutput : state.get("messages"));
            } else if (nodeCtx instanceof AgentToolObservationContext) {
                Object toolOutput = null;
                if (nodeMetaObj instanceof Map) {
                    toolOutput = ((Map<?, ?>) nodeMetaObj).get("tool.output");
                }
                // For a tool node, output prefers "tool.output" in node metadata over the messages
                // list. The tool result text is added separately from the last message.
                nodeCtx.put("_nova.observation.output", toolOutput != null ? toolOutput : state.get("messages"));
                // Enrich tool context with tool result from ToolExecutionResultMessage in messages
                enrichToolResult((AgentToolObservationContext) nodeCtx, state);
            } else if (nodeCtx instanceof HookObservationContext) {
                // Hook node: output is the node metadata, when the node left any (a context
                // refuses a null value)
                if (nodeMetaObj != null) {
                    nodeCtx.put("_nova.observation.output", nodeMetaObj);
                }
            } else {
                nodeCtx.put("_nova.observation.output", state.get("messages"));
            }

            // Token usage and response model are copied onto the LLM context before stop(), so
            // conventions reading the context at stop time can see them.
            if (nodeMetaObj instanceof Map) {
                nodeCtx.put("_nova.observation.outputMetadata", nodeMetaObj);
                // Enrich LLM context with token usage from metadata before stop()
                if (nodeCtx instanceof AgentLlmObservationContext) {
                    enrichLlmContextFromMetadata((AgentLlmObservationContext) nodeCtx, (Map<String, Object>) nodeMetaObj);
                }
            }
        }
        nodeObs.stop();
    }

    /**
     * Runs only on error. It closes and stops every open node observation, not just the failing
     * one, and empties all three node maps.
     */
    private void cleanupNodeObservations(AgentObservationState agentState, String nodeId,
                                          Map<String, Object> state, Throwable ex) {
        // First close all orphaned scopes to avoid scope leaks
        for (Map.Entry<String, Observation.Scope> entry : agentState.nodeScopes.entrySet()) {
            try {
                entry.getValue().close();
            } catch (Exception e) {
                log.debug("Failed to close node scope during error cleanup", e);
            }
        }
        agentState.nodeScopes.clear();

        // Enrich the errored node's context with metadata (tokens etc.) before stop()
        Observation.Context erroredNodeCtx = agentState.nodeContexts.get(nodeId);
        // Only the failing node's context gets node metadata; other open nodes are stopped without
        // output or metadata.
        if (erroredNodeCtx != null && state != null) {
            Object nodeMetaObj = state.get("_node_metadata");
            if (nodeMetaObj instanceof Map) {
                Map<String, Object> nodeMetadata = (Map<String, Object>) nodeMetaObj;
                erroredNodeCtx.put("_nova.observation.outputMetadata", nodeMetadata);
                // Enrich LLM context with token usage from metadata
                if (erroredNodeCtx instanceof AgentLlmObservationContext) {
                    enrichLlmContextFromMetadata((AgentLlmObservationContext) erroredNodeCtx, nodeMetadata);
                }
            }
        }
        agentState.nodeContexts.clear();

        for (Map.Entry<String, Observation> entry : agentState.nodeObservations.entrySet()) {
            try {
                // Attach error only to the observation of the failed node
                if (ex != null && nodeId.equals(entry.getKey())) {
                    entry.getValue().error(ex);
                }
                entry.getValue().stop();
            } catch (Exception e) {
                log.debug("Failed to stop node observation during error cleanup", e);
            }
        }
        agentState.nodeObservations.clear();
        // Remove _node_metadata from state
        if (state != null) {
            // The state map passed in is changed here, so "_node_metadata" is absent from it once
            // onError returns.
            state.remove("_node_metadata");
        }
    }

    /**
     * Unlike node cleanup, every open edge observation gets the error, since none is tied to the
     * failing node ID.
     */
    private void cleanupEdgeObservations(AgentObservationState agentState, Throwable ex) {
        // Close all orphaned edge scopes to avoid scope leaks
        for (Map.Entry<String, Observation.Scope> entry : agentState.edgeScopes.entrySet()) {
            try {
                entry.getValue().close();
            } catch (Exception e) {
                log.debug("Failed to close edge scope during error cleanup", e);
            }
        }
        agentState.edgeScopes.clear();

        for (Map.Entry<String, Observation> entry : agentState.edgeObservations.entrySet()) {
            try {
                if (ex != null) {
                    entry.getValue().error(ex);
                }
                entry.getValue().stop();
            } catch (Exception e) {
                log.debug("Failed to stop edge observation during error cleanup", e);
            }
        }
        agentState.edgeObservations.clear();
        agentState.edgeContexts.clear();
    }

    /**
     * Enrich an AgentLlmObservationContext with token usage data from node metadata.
     * Called before observation.stop().
     */
    @SuppressWarnings("unchecked")
    private void enrichLlmContextFromMetadata(AgentLlmObservationContext llmCtx, Map<String, Object> metadata) {
        try {
            Object inputTokens = metadata.get("nova_ai.usage.input_tokens");
            if (inputTokens != null) {
                llmCtx.setInputTokens(Integer.parseInt(String.valueOf(inputTokens)));
            }
            Object outputTokens = metadata.get("nova_ai.usage.output_tokens");
            if (outputTokens != null) {
                llmCtx.setOutputTokens(Integer.parseInt(String.valueOf(outputTokens)));
            }
            Object totalTokens = metadata.get("nova_ai.usage.total_tokens");
            if (totalTokens != null) {
                llmCtx.setTotalTokens(Integer.parseInt(String.valueOf(totalTokens)));
            }
            // Also set responseModel from metadata (may differ from requested model name)
            Object responseModel = metadata.get("nova_ai.response.model");
            if (responseModel != null) {
                llmCtx.setResponseModel(String.valueOf(responseModel));
            }
        } catch (Exception e) {
            log.debug("Failed to enrich LLM context with token usage from metadata", e);
        }
    }

    /**
     * Extract tool result from ToolExecutionResultMessage in state messages
     * and attach to the tool observation context.
     */
    private void enrichToolResult(AgentToolObservationContext toolCtx, Map<String, Object> state) {
        // Only a ToolExecutionResultMessage that is the very last message is used. When the tool
        // node appends several results, only the final one's text is recorded.
        try {
            Object messagesObj = state.get("messages");
            if (messagesObj instanceof List) {
                List<?> messages = (List<?>) messagesObj;
                if (!messages.isEmpty()) {
                    Object lastMsg = messages.get(messages.size() - 1);
                    if (lastMsg instanceof ToolExecutionResultMessage) {
                        toolCtx.setToolResult(((ToolExecutionResultMessage) lastMsg).text());
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to extract tool result from state", e);
        }
    }

    /**
     * Fallback: return the last message in state if it is an AiMessage.
     * Used when model.output is not stored in _node_metadata.
     */
    private Object extractLastAiMessage(Map<String, Object> state) {
        try {
            Object messagesObj = state.get("messages");
            if (!(messagesObj instanceof List)) return null;
            List<?> messages = (List<?>) messagesObj;
            if (messages.isEmpty()) return null;
            Object lastMsg = messages.get(messages.size() - 1);
            if (lastMsg instanceof AiMessage) return lastMsg;
        } catch (Exception e) {
            log.debug("Failed to extract last AiMessage from state", e);
        }
        return null;
    }

    /**
     * Extract the model.output AiMessage from _node_metadata.
     * Used for root span output.
     */
    private Object extractModelOutputFromMetadata(Map<String, Object> state) {
        try {
            Object nodeMetaObj = state.get("_node_metadata");
            if (!(nodeMetaObj instanceof Map)) return null;
            // A "model.output" value that is not an AiMessage is ignored, letting the caller fall
            // back to the message list.
            Object modelOutput = ((Map<?, ?>) nodeMetaObj).get("model.output");
            if (modelOutput instanceof AiMessage) return modelOutput;
        } catch (Exception e) {
            log.debug("Failed to extract model output from _node_metadata", e);
        }
        return null;
    }

    /**
     * Per-run state held in CONTEXTS: the root observation, its scope and its context, plus node
     * and edge handles keyed by node ID or source node ID. The three node maps and the three edge
     * maps are always filled and emptied together.
     */
    static class AgentObservationState {
        final Observation observation;
        final Observation.Scope scope;
        final AgentObservationContext context;
        final Map<String, Observation> nodeObservations = new ConcurrentHashMap<>();
        final Map<String, Observation.Scope> nodeScopes = new ConcurrentHashMap<>();
        final Map<String, Observation.Context> nodeContexts = new ConcurrentHashMap<>();
        final Map<String, Observation> edgeObservations = new ConcurrentHashMap<>();
        final Map<String, Observation.Scope> edgeScopes = new ConcurrentHashMap<>();
        final Map<String, GraphEdgeObservationContext> edgeContexts = new ConcurrentHashMap<>();
        /**
         * Both sequences start at 0 and are incremented before use, so the first call in each
         * sequence is numbered 1. They are never reset within a run.
         */
        final AtomicInteger llmCallSeq = new AtomicInteger(0);
        final AtomicInteger toolCallSeq = new AtomicInteger(0);

        AgentObservationState(Observation observation, Observation.Scope scope, AgentObservationContext context) {
            this.observation = observation;
            this.scope = scope;
            this.context = context;
        }
    }
}
