/*
 * What a span stands for: the agent run, a graph node or edge, a model call, a tool call or a
 * skill hook.
 */
package kd.ai.nova.observation.trace;

/**
 * Span 类型
 */
public enum SpanType {
    AGENT,
    GRAPH,
    CHAT_MODEL,
    TOOL_CALL,
    SKILL
}
