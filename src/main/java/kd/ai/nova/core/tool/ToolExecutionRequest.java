/*
 * One tool call that a model asks for: the tool's name and its arguments as JSON text. The agent
 * listener reads both from the last AiMessage to name the tool observation.
 */
package kd.ai.nova.core.tool;

/**
 * 模型发起的一次工具调用请求
 */
public class ToolExecutionRequest {

    private final String name;
    private final String arguments;

    public ToolExecutionRequest(String name, String arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public String name() {
        return name;
    }

    /**
     * 工具参数（JSON 文本）
     */
    public String arguments() {
        return arguments;
    }
}
