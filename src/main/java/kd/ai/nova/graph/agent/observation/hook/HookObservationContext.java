/*
 * Carries one skill-hook invocation's data for observation. Agent and hook names are fixed at
 * build time, while the skill count and skill-name string are set later by the caller. The
 * convention and handler read these values. Instances are made only through builder(), since the
 * constructor is package-private.
 */
package kd.ai.nova.graph.agent.observation.hook;

import io.micrometer.observation.Observation;

/**
 * 技能钩子上下文
 */
public class HookObservationContext extends Observation.Context {

    private final String agentName;
    private final String hookName;
    /**
     * Stays 0 until setSkillCount is called, and the convention and handler report that 0 as is.
     */
    private int skillCount;
    private String skillNames;

    HookObservationContext(String agentName, String hookName) {
        this.agentName = agentName;
        // A missing hook name becomes "unknown", so getHookName never returns null. The agent name
        // is kept as given and may be null.
        this.hookName = hookName != null ? hookName : "unknown";
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAgentName() {
        return agentName;
    }

    public String getHookName() {
        return hookName;
    }

    public int getSkillCount() {
        return skillCount;
    }

    public void setSkillCount(int skillCount) {
        this.skillCount = skillCount;
    }

    public String getSkillNames() {
        return skillNames;
    }

    public void setSkillNames(String skillNames) {
        this.skillNames = skillNames;
    }

    public static final class Builder {
        private String agentName;
        private String hookName;

        private Builder() {
        }

        public Builder agentName(String agentName) {
            this.agentName = agentName;
            return this;
        }

        public Builder hookName(String hookName) {
            this.hookName = hookName;
            return this;
        }

        public HookObservationContext build() {
            // Each call creates a new context from the builder's current values. Unset fields pass
            // null, and the hook name then becomes "unknown".
            return new HookObservationContext(agentName, hookName);
        }
    }
}
