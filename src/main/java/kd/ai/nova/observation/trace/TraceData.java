/*
 * One trace row: written once when a main agent's run starts, with its end time and final status
 * set by the trace storage when the trace ends.
 */
package kd.ai.nova.observation.trace;

/**
 * Trace 数据
 */
public class TraceData {

    private final String traceId;
    private final String internalRequestId;
    private final String conversationId;
    private final String source;
    private final String agentName;
    private final String query;
    /**
     * Holds whatever the builder was given, which is null if it was never set. At the trace end,
     * InMemoryTraceDataStorage maps the storage enum's OK or ERROR onto this enum by name, so
     * UNSET can only come from the builder.
     */
    private StatusCode statusCode;
    private final long startTime;
    /**
     * The builder has no setter for this, so it stays 0 until setEndTime runs when the trace ends.
     */
    private long endTime;

    /**
     * Copies all the builder fields except the end time, which only setEndTime can fill in.
     */
    private TraceData(Builder builder) {
        this.traceId = builder.traceId;
        this.internalRequestId = builder.internalRequestId;
        this.conversationId = builder.conversationId;
        this.source = builder.source;
        this.agentName = builder.agentName;
        this.query = builder.query;
        this.statusCode = builder.statusCode;
        this.startTime = builder.startTime;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTraceId() { return traceId; }
    public String getInternalRequestId() { return internalRequestId; }
    public String getConversationId() { return conversationId; }
    public String getSource() { return source; }
    public String getAgentName() { return agentName; }
    public String getQuery() { return query; }
    public StatusCode getStatusCode() { return statusCode; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }

    /**
     * The only mutators, called together by InMemoryTraceDataStorage.updateTraceEnd after it finds
     * the row by internal request ID; a row it does not find is left unchanged.
     */
    public void setStatusCode(StatusCode statusCode) { this.statusCode = statusCode; }
    public void setEndTime(long endTime) { this.endTime = endTime; }

    /**
     * Does no validation. Each build returns a new TraceData, so later setter calls on one row
     * never reach another row.
     */
    public static final class Builder {
        private String traceId;
        private String internalRequestId;
        private String conversationId;
        private String source;
        private String agentName;
        private String query;
        private StatusCode statusCode;
        private long startTime;

        private Builder() {}

        public Builder traceId(String traceId) { this.traceId = traceId; return this; }
        public Builder internalRequestId(String internalRequestId) { this.internalRequestId = internalRequestId; return this; }
        public Builder conversationId(String conversationId) { this.conversationId = conversationId; return this; }
        public Builder source(String source) { this.source = source; return this; }
        public Builder agentName(String agentName) { this.agentName = agentName; return this; }
        public Builder query(String query) { this.query = query; return this; }
        public Builder statusCode(StatusCode statusCode) { this.statusCode = statusCode; return this; }
        public Builder startTime(long startTime) { this.startTime = startTime; return this; }

        public TraceData build() {
            return new TraceData(this);
        }
    }
}
