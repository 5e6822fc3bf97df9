/*
 * Outcome of a span or a trace: UNSET while it runs, then OK or ERROR.
 */
package kd.ai.nova.observation.trace;

/**
 * 状态码
 */
public enum StatusCode {
    UNSET,
    OK,
    ERROR
}
