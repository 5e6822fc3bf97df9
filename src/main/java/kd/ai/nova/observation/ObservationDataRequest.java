/*
 * The request context of one observed run: its internal request ID, which keys the run's trace row
 * and spans in storage, and the log context passed along with every storage call.
 */
package kd.ai.nova.observation;

import java.util.Map;

/**
 * 观测数据请求上下文
 */
public class ObservationDataRequest {

    private final String internalRequestId;
    private final Map<String, Object> context;

    public ObservationDataRequest(String internalRequestId, Map<String, Object> context) {
        this.internalRequestId = internalRequestId;
        this.context = context;
    }

    public String getInternalRequestId() {
        return internalRequestId;
    }

    /**
     * 日志上下文
     */
    public Map<String, Object> getContext() {
        return context;
    }
}
