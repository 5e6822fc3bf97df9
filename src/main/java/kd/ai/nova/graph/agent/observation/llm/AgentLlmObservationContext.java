/*
 * Holds one agent LLM call's data for observation. The builder fixes the agent name, model,
 * streaming flag and tool count; setters later add the response, token counts, response model and
 * call sequence. DefaultAgentLlmObservationConvention reads the stream flag, tool count and chat
 * response for span tags. AgentLlmObservationHandler reads the agent and model names and the call
 * sequence. It takes token figures and timings from entries stored on the context under string
 * keys, not from the token fields here.
 */
package kd.ai.nova.graph.agent.observation.llm;

import io.micrometer.observation.Observation;

import kd.ai.nova.core.model.chat.response.ChatResponse;

/**
 * Agent LLM 观测上下文
 */
public class AgentLlmObservationContext extends Observation.Context {

    private final String agentName;
    private final String modelName;
    private final boolean stream;
    private final int toolCount;

    /**
     * Null until setChatResponse is called. The convention adds token tags only if this and its
     * tokenUsage are non-null.
     */
    private ChatResponse chatResponse;
    /**
     * Boxed so each count can be absent (null) rather than defaulting to 0.
     */
    private Integer inputTokens;
    private Integer outputTokens;
    private Integer totalTokens;
    private String responseModel;

    /**
     * 本次调用在当前 conversationId 下的顺序号
     */
    private int callSeq;

    AgentLlmObservationContext(String agentName, String modelName, boolean stream, int toolCount) {
        this.agentName = agentName;
        // A missing model name becomes "unknown", so getModelName never returns null. The agent
        // name may stay null.
        this.modelName = modelName != null ? modelName : "unknown";
        this.stream = stream;
        this.toolCount = toolCount;
    }

    public static Builder builder() {
        return new Builder();
    }

    // ==================== Getters ====================

    public String getAgentName() { return agentName; }
    public String getModelName() { return modelName; }
    public boolean isStream() { return stream; }
    public int getToolCount() { return toolCount; }
    public ChatResponse getChatResponse() { return chatResponse; }

    public void setChatResponse(ChatResponse chatResponse) { this.chatResponse = chatResponse; }

    public Integer getInputTokens() { return inputTokens; }

    public void setInputTokens(Integer inputTokens) { this.inputTokens = inputTokens; }

    public Integer getOutputTokens() { return outputTokens; }

    public void setOutputTokens(Integer outputTokens) { this.outputTokens = outputTokens; }

    public Integer getTotalTokens() { return totalTokens; }

    public void setTotalTokens(Integer totalTokens) { this.totalTokens = totalTokens; }

    public String getResponseModel() { return responseModel; }

    public void setResponseModel(String responseModel) { this.responseModel = responseModel; }

    /**
     * 本次调用在当前 conversationId 下的顺序号
     */
    public int getCallSeq() { return callSeq; }

    /**
     * 设置本次调用的顺序号
     */
    public void setCallSeq(int callSeq) { this.callSeq = callSeq; }

    public static final class Builder {
        private String agentName;
        private String modelName;
        private boolean stream;
        private int toolCount;

        private Builder() {}

        public Builder agentName(String agentName) { this.agentName = agentName; return this; }

        public Builder modelName(String modelName) { this.modelName = modelName; return this; }

        public Builder stream(boolean stream) { this.stream = stream; return this; }

        public Builder toolCount(int toolCount) { this.toolCount = toolCount; return this; }

        public AgentLlmObservationContext build() {
            // Unset builder fields give null names, false for stream and 0 tools.
            return new AgentLlmObservationContext(agentName, modelName, stream, toolCount);
        }
    }
}
