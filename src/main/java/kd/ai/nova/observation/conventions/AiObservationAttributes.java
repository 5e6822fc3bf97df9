/*
 * Shared tag keys of AI observations, used by the observation documentations so that every kind of
 * AI observation names its operation type and provider under the same keys.
 */
package kd.ai.nova.observation.conventions;

/**
 * AI 观测通用属性键
 */
public enum AiObservationAttributes {

    /** The kind of AI operation, for example {@code chat} or {@code agent_tool}. */
    AI_OPERATION_TYPE("nova_ai.operation.name"),

    /** The AI system providing the operation. */
    AI_PROVIDER("nova_ai.system");

    private final String value;

    AiObservationAttributes(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
