/*
 * Declares the skill-hook observation for Micrometer's documentation model. A single entry names
 * DefaultHookObservationConvention as its default convention and lists the tag keys it uses. The
 * nested key-name enums are also what the convention passes to KeyValue.of and asString. Changing
 * a key string here therefore changes the tag name actually emitted.
 */
package kd.ai.nova.graph.agent.observation.hook;

import io.micrometer.common.docs.KeyName;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;
import io.micrometer.observation.docs.ObservationDocumentation;

import kd.ai.nova.observation.conventions.AiObservationAttributes;

/**
 * 技能钩子文档枚举
 */
public enum HookObservationDocumentation implements ObservationDocumentation {

    /**
     * 技能钩子观测
     */
    AGENT_SKILL_HOOK {
        @Override
        public Class<? extends ObservationConvention<? extends Observation.Context>> getDefaultConvention() {
            return DefaultHookObservationConvention.class;
        }

        @Override
        public KeyName[] getLowCardinalityKeyNames() {
            // Returns every constant of the nested enum, so adding a constant there adds it to the
            // documented key set without touching this method.
            return LowCardinalityKeyNames.values();
        }

        @Override
        public KeyName[] getHighCardinalityKeyNames() {
            return HighCardinalityKeyNames.values();
        }
    };

    /**
     * 低基数键名（用于指标标签）
     */
    public enum LowCardinalityKeyNames implements KeyName {

        AI_OPERATION_TYPE {
            @Override
            public String asString() {
                // The key string comes from the shared AiObservationAttributes constant rather
                // than a literal, so it matches other AI observations using that attribute.
                return AiObservationAttributes.AI_OPERATION_TYPE.value();
            }
        },
        AGENT_NAME {
            @Override
            public String asString() {
                return "nova.agent.name";
            }
        },
        HOOK_NAME {
            @Override
            public String asString() {
                return "nova.agent.skill_hook.name";
            }
        }
    }

    /**
     * 高基数键名（用于 Trace Span）
     */
    public enum HighCardinalityKeyNames implements KeyName {

        // 技能系统参数
        SKILL_COUNT {
            @Override
            public String asString() {
                return "nova.agent.skill_hook.skill_count";
            }
        },
        SKILL_NAMES {
            @Override
            public String asString() {
                // The value stored under this key is the caller's free-form string, which is why
                // it is kept out of the low-cardinality set.
                return "nova.agent.skill_hook.skill_names";
            }
        }
    }
}
