/*
 * The result of one tool call, appended to the messages after the tool ran. The agent listener
 * records its text as the tool observation's result.
 */
package kd.ai.nova.core.data.message;

/**
 * 工具执行结果消息
 */
public class ToolExecutionResultMessage {

    private final String text;

    public ToolExecutionResultMessage(String text) {
        this.text = text;
    }

    public String text() {
        return text;
    }
}
