/*
 * The default trace storage: keeps trace rows and spans in memory per internal request ID, for as
 * long as the process runs, and lets a caller read a trace and its spans back.
 */
package kd.ai.nova.observation.trace.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.nova.observation.ObservationDataRequest;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.TraceData;
import kd.ai.nova.util.IdGenerator;

/**
 * 内存 Trace 存储
 */
public class InMemoryTraceDataStorage implements TraceDataStorage {

    private final Map<String, TraceData> traces = new ConcurrentHashMap<>();
    /**
     * Spans per internal request ID, in the order they were saved, keyed by span ID.
     */
    private final Map<String, Map<String, SpanData>> spans = new ConcurrentHashMap<>();

    @Override
    public ObservationDataRequest getRequestContext() {
        return new ObservationDataRequest(String.valueOf(IdGenerator.getNextId()), new HashMap<>());
    }

    @Override
    public void saveTraceStart(TraceData traceData, Map<String, Object> logContext) {
        traces.put(traceData.getInternalRequestId(), traceData);
    }

    @Override
    public void saveSpan(String internalRequestId, SpanData spanData, Map<String, Object> logContext) {
        spansOf(internalRequestId).put(spanData.getSpanId(), spanData);
    }

    @Override
    public void updateSpan(String internalRequestId, String spanId, SpanData spanData, Map<String, Object> logContext) {
        spansOf(internalRequestId).put(spanId, spanData);
    }

    @Override
    public void updateTraceEnd(String internalRequestId, long endTime, StatusCode statusCode,
                               Map<String, Object> logContext) {
        TraceData traceData = traces.get(internalRequestId);
        if (traceData != null) {
            traceData.setEndTime(endTime);
            traceData.setStatusCode(kd.ai.nova.observation.trace.StatusCode.valueOf(statusCode.name()));
        }
    }

    /**
     * The trace row of a run, or null when none was saved.
     */
    public TraceData getTrace(String internalRequestId) {
        return traces.get(internalRequestId);
    }

    /**
     * The spans of a run in the order they started.
     */
    public List<SpanData> getSpans(String internalRequestId) {
        Map<String, SpanData> runSpans = spansOf(internalRequestId);
        synchronized (runSpans) {
            return new ArrayList<>(runSpans.values());
        }
    }

    private Map<String, SpanData> spansOf(String internalRequestId) {
        return spans.computeIfAbsent(internalRequestId, id -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }
}
