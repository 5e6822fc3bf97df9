/*
 * State shared by all spans of one trace. It is carried on each observation context under one key:
 * the trace identity and log context, the stack of open span IDs that gives each new span its
 * parent and depth, the index sequence, and the pending-span count that decides when the trace is
 * complete. A context forked for a parallel branch shares everything but the span stack.
 */
package kd.ai.nova.observation.trace;

import io.micrometer.observation.Observation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.ai.nova.observation.ObservationFactory;
import kd.ai.nova.observation.trace.storage.TraceDataStorage;

/**
 * Trace 上下文，在同一 Trace 的所有 Span 之间共享
 */
public class NovaTraceContext {

    /**
     * Observation context key under which putTo stores the trace context and from reads it back.
     */
    private static final String CONTEXT_KEY = "_nova.observation.traceContext";

    private final String traceId;
    private final String internalRequestId;
    private final String conversationId;
    private final String agentName;
    private final String source;
    private final long startTimeMillis;
    private final Map<String, Object> logContext;
    /**
     * Open span IDs, innermost last. Each forked branch gets its own list.
     */
    private final List<String> spanStack;
    /**
     * Everything a branch shares with the context it was forked from.
     */
    private final Shared shared;

    private NovaTraceContext(NovaTraceContext from, List<String> spanStack) {
        this(from.traceId, from.internalRequestId, from.conversationId, from.agentName, from.source,
                from.startTimeMillis, from.logContext, spanStack, from.shared);
    }

    private NovaTraceContext(String traceId, String internalRequestId, String conversationId, String agentName,
                             String source, long startTimeMillis, Map<String, Object> logContext,
                             List<String> spanStack, Shared shared) {
        this.traceId = traceId;
        this.internalRequestId = internalRequestId;
        this.conversationId = conversationId;
        this.agentName = agentName;
        this.source = source;
        this.startTimeMillis = startTimeMillis;
        this.logContext = logContext;
        this.spanStack = spanStack;
        this.shared = shared;
    }

    /**
     * A new trace with a new trace ID, started now.
     */
    public static NovaTraceContext create(String internalRequestId, String conversationId, String agentName,
                                          String source, Map<String, Object> logContext) {
        return new NovaTraceContext(UUID.randomUUID().toString().replace("-", ""), internalRequestId,
                conversationId, agentName, source, System.currentTimeMillis(), logContext,
                new ArrayList<>(), new Shared());
    }

    /**
     * The trace context stored on the observation context, or null when there is none.
     */
    public static NovaTraceContext from(Observation.Context context) {
        Object value = context.get(CONTEXT_KEY);
        return value instanceof NovaTraceContext ? (NovaTraceContext) value : null;
    }

    public void putTo(Observation.Context context) {
        context.put(CONTEXT_KEY, this);
    }

    public String getTraceId() { return traceId; }
    public String getInternalRequestId() { return internalRequestId; }
    public String getConversationId() { return conversationId; }
    public String getAgentName() { return agentName; }
    public String getSource() { return source; }
    public long getStartTimeMillis() { return startTimeMillis; }
    public Map<String, Object> getLogContext() { return logContext; }

    // ==================== Span stack ====================

    public synchronized void pushSpanStack(String spanId) {
        spanStack.add(spanId);
    }

    /**
     * Removes the innermost span, then every span below it that has already been marked inactive,
     * and returns the innermost one; null when the stack is empty.
     */
    public synchronized String popSpanStack() {
        if (spanStack.isEmpty()) {
            return null;
        }
        String popped = spanStack.remove(spanStack.size() - 1);
        while (!spanStack.isEmpty() && shared.inactiveSpans.contains(spanStack.get(spanStack.size() - 1))) {
            spanStack.remove(spanStack.size() - 1);
        }
        return popped;
    }

    /**
     * The innermost open span, or null when the stack is empty.
     */
    public synchronized String peekSpanStack() {
        return spanStack.isEmpty() ? null : spanStack.get(spanStack.size() - 1);
    }

    public synchronized int getSpanStackSize() {
        return spanStack.size();
    }

    /**
     * Marks a span as finished; if it is still under a later open span, it is removed when the
     * spans above it are popped.
     */
    public void markSpanInactive(String spanId) {
        shared.inactiveSpans.add(spanId);
    }

    /**
     * A context for one parallel branch: the same trace, index sequence, pending count and
     * completion, with its own span stack holding this stack up to and including the given span.
     */
    public synchronized NovaTraceContext forkForBranch(String spanId) {
        List<String> branchStack = new ArrayList<>();
        for (String id : spanStack) {
            branchStack.add(id);
            if (id.equals(spanId)) {
                break;
            }
        }
        return new NovaTraceContext(this, branchStack);
    }

    // ==================== Trace lifecycle ====================

    /**
     * The order in which spans start within the trace, from 0.
     */
    public int nextIndex() {
        return shared.index.getAndIncrement();
    }

    /**
     * True the first time only, so the trace row is written once.
     */
    public boolean markStarted() {
        return shared.started.compareAndSet(false, true);
    }

    public void incrementPending() {
        shared.pending.incrementAndGet();
    }

    public void decrementPendingAndTryComplete() {
        shared.pending.decrementAndGet();
        tryComplete();
    }

    /**
     * Asks for the trace to end with the given status; it ends once no span is pending.
     */
    public void requestComplete(StatusCode statusCode) {
        shared.requestedStatus.compareAndSet(null, statusCode);
        tryComplete();
    }

    private void tryComplete() {
        StatusCode status = shared.requestedStatus.get();
        if (status != null && shared.pending.get() <= 0 && shared.completed.compareAndSet(false, true)) {
            ObservationFactory.getTraceStorage().updateTraceEnd(internalRequestId, System.currentTimeMillis(),
                    status == StatusCode.ERROR ? TraceDataStorage.StatusCode.ERROR : TraceDataStorage.StatusCode.OK,
                    logContext);
        }
    }

    private static final class Shared {
        final AtomicInteger index = new AtomicInteger();
        final AtomicBoolean started = new AtomicBoolean();
        final AtomicInteger pending = new AtomicInteger();
        final AtomicReference<StatusCode> requestedStatus = new AtomicReference<>();
        final AtomicBoolean completed = new AtomicBoolean();
        final Set<String> inactiveSpans = ConcurrentHashMap.newKeySet();
    }
}
