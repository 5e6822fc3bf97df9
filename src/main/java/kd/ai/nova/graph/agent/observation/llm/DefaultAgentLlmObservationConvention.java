/*
 * Supplies the default name, contextual name and tags for agent LLM observations. Low-cardinality
 * tags hold fixed operation-type and provider values plus the agent and model names.
 * High-cardinality tags hold the builder's stream flag and tool count and, when a ChatResponse is
 * set on the context, its token usage. Token tags therefore appear only if setChatResponse ran
 * before the convention is consulted.
 */
package kd.ai.nova.graph.agent.observation.llm;

import io.micrometer.common.KeyValue;
import io.micrometer.common.KeyValues;

import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.output.TokenUsage;

/**
 * 默认实现，生成扁平化命名和键值
 * <p>
 * 命名: nova.agent.llm
 * - Contextual Name: agent_llm {agentName}
 * - Low Cardinality KeyValues: {操作类型, 提供商, 智能体名称, 请求模型}
 * - High Cardinality KeyValues: {node_param *, usage_param *}
 */
public class DefaultAgentLlmObservationConvention implements AgentLlmObservationConvention {

    public static final String DEFAULT_NAME = "nova.agent.llm";
    /**
     * Tag value used when the agent or model name is null, so low-cardinality tags always carry a
     * value.
     */
    private static final String NONE = "none";

    private final String name;

    public DefaultAgentLlmObservationConvention() {
        this(DEFAULT_NAME);
    }

    public DefaultAgentLlmObservationConvention(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getContextualName(AgentLlmObservationContext context) {
        // The agent name is concatenated as is, so a null agent name produces "agent_llm null".
        return "agent_llm " + context.getAgentName();
    }

    @Override
    public KeyValues getLowCardinalityKeyValues(AgentLlmObservationContext context) {
        // Keys come from AgentLlmObservationDocumentation.LowCardinalityKeyNames, so renaming a
        // key there changes the emitted tag name.
        return KeyValues.of(
                aiOperationType(),
                aiProvider(),
                agentName(context),
                requestModel(context)
        );
    }

    /**
     * AI 操作类型，固定值 "agent_llm"
     */
    protected KeyValue aiOperationType() {
        return KeyValue.of(
                AgentLlmObservationDocumentation.LowCardinalityKeyNames.AI_OPERATION_TYPE,
                "agent_llm"
        );
    }

    /**
     * AI 提供商，固定值 "nova"
     */
    protected KeyValue aiProvider() {
        return KeyValue.of(
                AgentLlmObservationDocumentation.LowCardinalityKeyNames.AI_PROVIDER,
                "nova"
        );
    }

    protected KeyValue agentName(AgentLlmObservationContext context) {
        return KeyValue.of(
                AgentLlmObservationDocumentation.LowCardinalityKeyNames.AGENT_NAME,
                context.getAgentName() != null ? context.getAgentName() : NONE
        );
    }

    protected KeyValue requestModel(AgentLlmObservationContext context) {
        // Carries the builder's model name, which is "unknown" when none was given. The handler's
        // model tag may differ, because it prefers the output metadata entry.
        return KeyValue.of(
                AgentLlmObservationDocumentation.LowCardinalityKeyNames.REQUEST_MODEL,
                context.getModelName() != null ? context.getModelName() : NONE
        );
    }

    @Override
    public KeyValues getHighCardinalityKeyValues(AgentLlmObservationContext context) {
        KeyValues keyValues = KeyValues.empty();

        // 节点参数
        keyValues = appendNodeParams(keyValues, context);

        // usage数据
        keyValues = appendUsageParams(keyValues, context);

        return keyValues;

    }

    /**
     * 节点参数
     */
    private KeyValues appendNodeParams(KeyValues keyValues, AgentLlmObservationContext context) {
        // stream模式操作
        keyValues = keyValues.and(AgentLlmObservationDocumentation.HighCardinalityKeyNames.STREAM.asString(),
                String.valueOf(context.isStream()));
        // 工具数量
        keyValues = keyValues.and(AgentLlmObservationDocumentation.HighCardinalityKeyNames.TOOL_COUNT.asString(),
                String.valueOf(context.getToolCount()));
        return keyValues;
    }

    /**
     * usage数据
     */
    private KeyValues appendUsageParams(KeyValues keyValues, AgentLlmObservationContext context) {
        ChatResponse chatResponse = context.getChatResponse();
        // With no response or no usage object, no token tags are added, while the stream and tool
        // count tags remain.
        if (chatResponse == null || chatResponse.tokenUsage() == null) {
            return keyValues;
        }
        TokenUsage tokenUsage = chatResponse.tokenUsage();
        // Each count is added only when non-null. A usage with only a total of 300 gives just the
        // total tag with "300".
        if (tokenUsage.inputTokenCount() != null) {
            keyValues = keyValues.and(AgentLlmObservationDocumentation.HighCardinalityKeyNames.USAGE_INPUT_TOKENS.asString(),
                    String.valueOf(tokenUsage.inputTokenCount()));
        }
        if (tokenUsage.outputTokenCount() != null) {
            keyValues = keyValues.and(AgentLlmObservationDocumentation.HighCardinalityKeyNames.USAGE_OUTPUT_TOKENS.asString(),
                    String.valueOf(tokenUsage.outputTokenCount()));
        }
        if (tokenUsage.totalTokenCount() != null) {
            keyValues = keyValues.and(AgentLlmObservationDocumentation.HighCardinalityKeyNames.USAGE_TOTAL_TOKENS.asString(),
                    String.valueOf(tokenUsage.totalTokenCount()));
        }
        return keyValues;
    }
}
