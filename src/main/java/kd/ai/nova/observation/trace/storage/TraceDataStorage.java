/*
 * Where trace rows and spans are written. The trace handler saves a trace row when a main agent
 * starts, saves each span when it starts and updates it when it ends, and the trace context writes
 * the trace end once the trace completes. Each call names the run's internal request ID and passes
 * its log context.
 */
package kd.ai.nova.observation.trace.storage;

import java.util.Map;

import kd.ai.nova.observation.ObservationDataRequest;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.TraceData;

/**
 * Trace 数据存储
 */
public interface TraceDataStorage {

    /**
     * Final status of a trace.
     */
    enum StatusCode {
        OK,
        ERROR
    }

    /**
     * A new request context, with a new internal request ID, for one run.
     */
    ObservationDataRequest getRequestContext();

    void saveTraceStart(TraceData traceData, Map<String, Object> logContext);

    void saveSpan(String internalRequestId, SpanData spanData, Map<String, Object> logContext);

    void updateSpan(String internalRequestId, String spanId, SpanData spanData, Map<String, Object> logContext);

    void updateTraceEnd(String internalRequestId, long endTime, StatusCode statusCode, Map<String, Object> logContext);
}
