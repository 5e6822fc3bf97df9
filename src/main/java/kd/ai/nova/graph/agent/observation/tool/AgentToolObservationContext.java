/*
 * Holds the data of one agent tool call for a Micrometer observation. The agent name, tool name
 * and arguments are fixed when the context is built, while the result and call sequence are set
 * later through setters. The tool convention turns these fields into span tags. The tool handler
 * uses the agent name, tool name and call sequence as metric tags when the observation stops, so
 * the setters must be called before then to take effect.
 */
package kd.ai.nova.graph.agent.observation.tool;

import io.micrometer.observation.Observation;

/**
 * Observation Context for a single agent tool call.
 *
 * <p>Captures the agent name, tool name, arguments, result and call sequence so that
 * {@link AgentToolObservationHandler} can generate metrics and
 * {@link AgentToolObservationConvention} can produce span attributes.</p>
 */
public class AgentToolObservationContext extends Observation.Context {

    private final String agentName;
    private final String toolName;
    private final String toolArguments;
    /**
     * Mutable, and null until setToolResult is called; the convention omits the result tag while
     * it is null.
     */
    private String toolResult;
    /**
     * Stays 0 if never set; the handler writes it as the call_seq tag on the single-call duration
     * path.
     */
    private int callSeq;

    AgentToolObservationContext(String agentName, String toolName, String toolArguments) {
        this.agentName = agentName;
        this.toolName = toolName != null ? toolName : "unknown";
        // A null tool name becomes unknown and null arguments become the empty JSON object text,
        // so the stored tool name and arguments are never null; the agent name is stored as given
        // and may be null.
        this.toolArguments = toolArguments != null ? toolArguments : "{}";
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAgentName() {
        return agentName;
    }

    public String getToolName() {
        return toolName;
    }

    public String getToolArguments() {
        return toolArguments;
    }

    public String getToolResult() {
        return toolResult;
    }

    public void setToolResult(String toolResult) {
        this.toolResult = toolResult;
    }

    public int getCallSeq() {
        return callSeq;
    }

    public void setCallSeq(int callSeq) {
        this.callSeq = callSeq;
    }

    public static final class Builder {

        private String agentName;
        private String toolName;
        private String toolArguments;

        private Builder() {
        }

        public Builder agentName(String agentName) {
            this.agentName = agentName;
            return this;
        }

        public Builder toolName(String toolName) {
            this.toolName = toolName;
            return this;
        }

        public Builder toolArguments(String toolArguments) {
            this.toolArguments = toolArguments;
            return this;
        }

        public AgentToolObservationContext build() {
            return new AgentToolObservationContext(this.agentName, this.toolName, this.toolArguments);
        }
    }
}
