/*
 * One span of a trace as the trace storage keeps it. The builder fixes its identity, place in the
 * tree (parent, depth, hierarchy path, index) and start; the handler later sets the end time and
 * status, merges output attributes and records exceptions on the same instance before updating it.
 */
package kd.ai.nova.observation.trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Span 数据
 */
public class SpanData {

    /**
     * Set once by the builder and never changed; the handler finds the span again through this ID
     * when it updates it.
     */
    private final String traceId;
    private final String spanId;
    private final String parentSpanId;
    private final SpanKind spanKind;
    private SpanType spanType;
    private String name;
    private final long startTime;
    private long endTime;
    private Status status;
    /**
     * Keeps the map the builder was given rather than a copy, so later edits made through the
     * builder's map, getAttributes or addAttributes all change this same map.
     */
    private final Map<String, Object> attributes;
    /**
     * Starts empty for every span and grows only through addException; the builder has no way to
     * set it.
     */
    private final List<Map<String, String>> exceptions = new ArrayList<>();
    private final int depth;
    /**
     * Stored as the builder passed it, with no copy; it is null when the builder never set it.
     */
    private final List<String> hierarchyPath;
    private final long internalId;
    private final String internalRequestId;
    private final int index;

    /**
     * Copies the builder's fields one by one; endTime stays 0 and status stays null until the
     * handler calls their setters, which is how an unfinished span can be told apart.
     */
    private SpanData(Builder builder) {
        this.traceId = builder.traceId;
        this.spanId = builder.spanId;
        this.parentSpanId = builder.parentSpanId;
        this.spanKind = builder.spanKind;
        this.spanType = builder.spanType;
        this.name = builder.name;
        this.startTime = builder.startTime;
        // A null attributes map is replaced by an empty HashMap, so addAttributes and
        // getAttributes never meet null.
        this.attributes = builder.attributes != null ? builder.attributes : new HashMap<>();
        this.depth = builder.depth;
        this.hierarchyPath = builder.hierarchyPath;
        this.internalId = builder.internalId;
        this.internalRequestId = builder.internalRequestId;
        this.index = builder.index;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A new random span ID of 16 hex characters.
     */
    public static String generateSpanId() {
        // %016x zero-pads to 16 digits and writes a negative long in two's complement, so the ID
        // always has 16 characters; for example 255 gives "00000000000000ff" and -1 gives
        // "ffffffffffffffff". Two calls can return the same value, because nothing here checks for
        // repeats.
        return String.format("%016x", ThreadLocalRandom.current().nextLong());
    }

    public String getTraceId() { return traceId; }
    public String getSpanId() { return spanId; }
    public String getParentSpanId() { return parentSpanId; }
    public SpanType getSpanType() { return spanType; }
    public String getName() { return name; }
    public long getStartTime() { return startTime; }
    /**
     * Returns 0 until setEndTime runs.
     */
    public long getEndTime() { return endTime; }
    /**
     * Returns null until setStatus runs.
     */
    public Status getStatus() { return status; }
    public int getDepth() { return depth; }
    public List<String> getHierarchyPath() { return hierarchyPath; }
    public int getIndex() { return index; }

    /**
     * The span's attributes; the map is live, so changes to it change the span.
     */
    public Map<String, Object> getAttributes() { return attributes; }

    /**
     * Recorded exceptions, each with its {@code type} and {@code message}.
     */
    public List<Map<String, String>> getExceptions() { return exceptions; }

    public void setSpanType(SpanType spanType) { this.spanType = spanType; }
    public void setName(String name) { this.name = name; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public void setStatus(Status status) { this.status = status; }

    /**
     * Copies every entry into the span's map with putAll, so a key that is already present takes
     * the new value.
     */
    public void addAttributes(Map<String, Object> attributes) {
        this.attributes.putAll(attributes);
    }

    /**
     * Records the exception's type and message as an exception event of this span.
     */
    public void addException(Throwable exception) {
        // LinkedHashMap keeps "type" ahead of "message" when the entries are read back. The
        // message can be null when the throwable has none, and a null exception throws
        // NullPointerException at getClass.
        Map<String, String> event = new LinkedHashMap<>();
        event.put("type", exception.getClass().getName());
        event.put("message", exception.getMessage());
        exceptions.add(event);
    }

    /**
     * Does no validation: fields that are never set build as null or 0. Each build call returns a
     * new SpanData, but all of them share the one attributes map and hierarchy list held by the
     * builder.
     */
    public static final class Builder {
        private String traceId;
        private String spanId;
        private String parentSpanId;
        private SpanKind spanKind;
        private SpanType spanType;
        private String name;
        private long startTime;
        private Map<String, Object> attributes;
        private int depth;
        private List<String> hierarchyPath;
        private long internalId;
        private String internalRequestId;
        private int index;

        private Builder() {}

        public Builder traceId(String traceId) { this.traceId = traceId; return this; }
        public Builder spanId(String spanId) { this.spanId = spanId; return this; }
        public Builder parentSpanId(String parentSpanId) { this.parentSpanId = parentSpanId; return this; }
        public Builder spanKind(SpanKind spanKind) { this.spanKind = spanKind; return this; }
        public Builder spanType(SpanType spanType) { this.spanType = spanType; return this; }
        public Builder name(String name) { this.name = name; return this; }
        public Builder startTime(long startTime) { this.startTime = startTime; return this; }
        public Builder attributes(Map<String, Object> attributes) { this.attributes = attributes; return this; }
        public Builder depth(int depth) { this.depth = depth; return this; }
        public Builder hierarchyPath(List<String> hierarchyPath) { this.hierarchyPath = hierarchyPath; return this; }
        public Builder internalId(long internalId) { this.internalId = internalId; return this; }
        public Builder internalRequestId(String internalRequestId) { this.internalRequestId = internalRequestId; return this; }
        public Builder index(int index) { this.index = index; return this; }

        public SpanData build() {
            return new SpanData(this);
        }
    }
}
