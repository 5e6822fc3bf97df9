/*
 * The kind of a span in the trace; agent runs record only in-process spans.
 */
package kd.ai.nova.observation.trace;

/**
 * Span 类别
 */
public enum SpanKind {
    INTERNAL
}
