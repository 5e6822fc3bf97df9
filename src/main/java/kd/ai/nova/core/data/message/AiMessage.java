/*
 * The model's reply: its text and the tool calls it asks for. The agent listener reads the tool
 * requests for the tool node and stores the whole message as span output, where it is serialized
 * to JSON by its fields.
 */
package kd.ai.nova.core.data.message;

import java.util.List;

import kd.ai.nova.core.tool.ToolExecutionRequest;

/**
 * 模型回复消息
 */
public class AiMessage {

    private final String text;
    private final List<ToolExecutionRequest> toolExecutionRequests;

    public AiMessage(String text, List<ToolExecutionRequest> toolExecutionRequests) {
        this.text = text;
        this.toolExecutionRequests = toolExecutionRequests != null ? toolExecutionRequests : List.of();
    }

    public List<ToolExecutionRequest> toolExecutionRequests() {
        return toolExecutionRequests;
    }
}
