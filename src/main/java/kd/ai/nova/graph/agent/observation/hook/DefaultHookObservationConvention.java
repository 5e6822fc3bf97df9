/*
 * Supplies the default observation name, contextual name and tags for skill-hook observations.
 * Micrometer labels the observation with getName and getContextualName. It then reads bounded tags
 * (operation type, agent, hook) from getLowCardinalityKeyValues and per-call detail (skill count
 * and names) from getHighCardinalityKeyValues. All values come from the HookObservationContext,
 * which the caller fills before the observation stops.
 */
package kd.ai.nova.graph.agent.observation.hook;

import io.micrometer.common.KeyValue;
import io.micrometer.common.KeyValues;

/**
 * 技能钩子默认命名与键值约定
 */
public class DefaultHookObservationConvention implements HookObservationConvention {

    public static final String DEFAULT_NAME = "nova.agent.skill_hook";
    /**
     * Tag value used when the agent or hook name is null, so every low-cardinality tag is always
     * emitted with a non-null value.
     */
    private static final String NONE = "none";

    private final String name;

    public DefaultHookObservationConvention() {
        this(DEFAULT_NAME);
    }

    public DefaultHookObservationConvention(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getContextualName(HookObservationContext context) {
        // The hook name is never null here, because the context constructor turns a missing hook
        // name into "unknown". The agent name is not part of this label.
        return "agent_skill_hook " + context.getHookName();
    }

    @Override
    public KeyValues getLowCardinalityKeyValues(HookObservationContext context) {
        return KeyValues.of(
                aiOperationType(),
                agentName(context),
                hookName(context)
        );
    }

    protected KeyValue aiOperationType() {
        return KeyValue.of(
                HookObservationDocumentation.LowCardinalityKeyNames.AI_OPERATION_TYPE,
                "agent_skill_hook"
        );
    }

    protected KeyValue agentName(HookObservationContext context) {
        return KeyValue.of(
                HookObservationDocumentation.LowCardinalityKeyNames.AGENT_NAME,
                context.getAgentName() != null ? context.getAgentName() : NONE
        );
    }

    protected KeyValue hookName(HookObservationContext context) {
        // The context already maps a missing hook name to "unknown", so that is the value this tag
        // carries when no hook name was given.
        return KeyValue.of(
                HookObservationDocumentation.LowCardinalityKeyNames.HOOK_NAME,
                context.getHookName() != null ? context.getHookName() : NONE
        );
    }

    @Override
    public KeyValues getHighCardinalityKeyValues(HookObservationContext context) {
        KeyValues keyValues = KeyValues.empty();

        // 技能系统参数: 注入技能数量
        keyValues = keyValues.and(HookObservationDocumentation.HighCardinalityKeyNames.SKILL_COUNT.asString(),
                String.valueOf(context.getSkillCount()));

        // 技能系统参数: 注入的技能名称列表
        if (context.getSkillNames() != null) {
            // Added only when names were set. The value is the single string exactly as stored on
            // the context, with no splitting or trimming.
            keyValues = keyValues.and(HookObservationDocumentation.HighCardinalityKeyNames.SKILL_NAMES.asString(),
                    context.getSkillNames());
        }

        return keyValues;
    }
}
