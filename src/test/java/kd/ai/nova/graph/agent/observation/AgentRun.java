/*
 * Test helper that plays the graph runtime for one agent run: the listener comes from
 * AgentObservationFactory with a SimpleMeterRegistry, traces go to a fresh in-memory storage, and
 * each node is run as before, new messages and node metadata, after.
 */
package kd.ai.nova.graph.agent.observation;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.nova.graph.RunnableConfig;
import kd.ai.nova.graph.agent.observation.example.AgentRunExample;
import kd.ai.nova.graph.observation.edge.GraphEdgeObservationContext;
import kd.ai.nova.observation.ObservationFactory;
import kd.ai.nova.observation.trace.NovaTraceContext;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.TraceData;
import kd.ai.nova.observation.trace.storage.InMemoryTraceDataStorage;

class AgentRun {

    final InMemoryTraceDataStorage storage = new InMemoryTraceDataStorage();
    final SimpleMeterRegistry meters = new SimpleMeterRegistry();
    final AgentObservationLifecycleListener listener;
    final RunnableConfig config;
    final String executionId = "exec-" + UUID.randomUUID();
    final List<Object> messages = new ArrayList<>();
    final Map<String, Object> state = new HashMap<>();
    String internalRequestId;

    AgentRun() {
        this(RunnableConfig.builder().threadId("thread-1").addMetadata("_AGENT_", "planner").build());
    }

    AgentRun(RunnableConfig config) {
        ObservationFactory.setTraceStorage(storage);
        this.listener = AgentObservationFactory.createLifecycleListener(meters);
        this.config = config;
        state.put("_graph_execution_id_", executionId);
        state.put("input", "Weather in Paris?");
        state.put("messages", messages);
    }

    AgentRun start() {
        listener.onStart("__START__", state, config);
        NovaTraceContext traceContext = AgentObservationLifecycleListener.getTraceContext(executionId);
        internalRequestId = traceContext != null ? traceContext.getInternalRequestId() : null;
        return this;
    }

    /**
     * Runs one node; a null metadata leaves no {@code _node_metadata} in the state.
     */
    void node(String nodeId, Map<String, Object> metadata, Object... newMessages) {
        listener.before(nodeId, state, config, System.currentTimeMillis());
        messages.addAll(Arrays.asList(newMessages));
        if (metadata != null) {
            state.put("_node_metadata", new HashMap<>(metadata));
        } else {
            state.remove("_node_metadata");
        }
        listener.after(nodeId, state, config, System.currentTimeMillis());
    }

    void end() {
        listener.onComplete("__END__", state, config);
    }

    TraceData trace() {
        return storage.getTrace(internalRequestId);
    }

    List<SpanData> spans() {
        return storage.getSpans(internalRequestId);
    }

    SpanData span(String name) {
        return spans().stream().filter(span -> name.equals(span.getName())).findFirst().orElseThrow();
    }

    /**
     * The count of the counter with this name and these tags, or null when there is none.
     */
    Double count(String name, String... tags) {
        Counter counter = meters.find(name).tags(tags).counter();
        return counter != null ? counter.count() : null;
    }

    static Map<String, Object> llmMetadata(long startTimeMs, int inputTokens, int outputTokens) {
        return AgentRunExample.llmMetadata(startTimeMs, inputTokens, outputTokens);
    }

    /**
     * Edge contexts as they stop, seen by a handler added to the registry the factory keeps.
     */
    static List<GraphEdgeObservationContext> stoppedEdges() {
        List<GraphEdgeObservationContext> stopped = new ArrayList<>();
        AgentObservationFactory.getObservationRegistryConfig().getObservationRegistry().observationConfig()
                .observationHandler(new ObservationHandler<GraphEdgeObservationContext>() {
                    @Override
                    public void onStop(GraphEdgeObservationContext context) {
                        stopped.add(context);
                    }

                    @Override
                    public boolean supportsContext(Observation.Context context) {
                        return context instanceof GraphEdgeObservationContext;
                    }
                });
        return stopped;
    }

    /**
     * What the module logs to the console (slf4j-simple, standard error) while the action runs.
     */
    static String captureLog(Runnable action) {
        PrintStream console = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setErr(console);
        }
        return captured.toString();
    }
}
