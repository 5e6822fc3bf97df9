/*
 * The root observation context of one agent run: the agent's name and the run's configuration.
 * Every node and edge observation of the run hangs under it, and the trace handler reads the
 * thread id and parent trace context from its configuration.
 */
package kd.ai.nova.graph.agent.observation;

import io.micrometer.observation.Observation;

import kd.ai.nova.graph.RunnableConfig;

/**
 * Agent 观测上下文
 */
public class AgentObservationContext extends Observation.Context {

    private final String agentName;
    private final RunnableConfig config;

    public AgentObservationContext(String agentName, RunnableConfig config) {
        this.agentName = agentName;
        this.config = config;
    }

    public String getAgentName() {
        return agentName;
    }

    public RunnableConfig getConfig() {
        return config;
    }
}
