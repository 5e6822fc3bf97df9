/*
 * Lets agent LLM conventions inherit a supportsContext that accepts only
 * AgentLlmObservationContext. Micrometer therefore applies them to those observations and skips
 * other context types.
 */
package kd.ai.nova.graph.agent.observation.llm;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;

/**
 * Agent LLM 节点约定接口
 * 遵循 Micrometer Observation 的 Convention 模式，实现命名与键值生成解耦
 */
public interface AgentLlmObservationConvention
        extends ObservationConvention<AgentLlmObservationContext> {

    /**
     * 判断是否支持给定的上下文类型
     *
     * @param context 观测上下文
     * @return 支持则返回 true
     */
    @Override
    default boolean supportsContext(Observation.Context context) {
        return context instanceof AgentLlmObservationContext;
    }
}
