/*
 * Token figures of one model call. Each count may be null when the provider did not report it.
 */
package kd.ai.nova.core.model.output;

/**
 * 模型调用的 token 用量
 */
public class TokenUsage {

    private final Integer inputTokenCount;
    private final Integer outputTokenCount;
    private final Integer totalTokenCount;

    public TokenUsage(Integer inputTokenCount, Integer outputTokenCount, Integer totalTokenCount) {
        this.inputTokenCount = inputTokenCount;
        this.outputTokenCount = outputTokenCount;
        this.totalTokenCount = totalTokenCount;
    }

    public Integer inputTokenCount() {
        return inputTokenCount;
    }

    public Integer outputTokenCount() {
        return outputTokenCount;
    }

    public Integer totalTokenCount() {
        return totalTokenCount;
    }
}
