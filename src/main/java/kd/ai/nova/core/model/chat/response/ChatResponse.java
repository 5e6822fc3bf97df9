/*
 * A model's chat response as far as observation needs it: its token usage, which may be null.
 */
package kd.ai.nova.core.model.chat.response;

import kd.ai.nova.core.model.output.TokenUsage;

/**
 * 聊天模型响应
 */
public class ChatResponse {

    private final TokenUsage tokenUsage;

    public ChatResponse(TokenUsage tokenUsage) {
        this.tokenUsage = tokenUsage;
    }

    public TokenUsage tokenUsage() {
        return tokenUsage;
    }
}
