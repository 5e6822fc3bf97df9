/*
 * Declares the AGENT_LLM observation for Micrometer's documentation support and names
 * DefaultAgentLlmObservationConvention as its default convention. The nested key-name enums are
 * what the convention passes to KeyValue.of and asString, so changing a key string here changes
 * the tag name emitted.
 */
package kd.ai.nova.graph.agent.observation.llm;

import io.micrometer.common.docs.KeyName;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;
import io.micrometer.observation.docs.ObservationDocumentation;

import kd.ai.nova.observation.conventions.AiObservationAttributes;

/**
 * Agent LLM 观测文档枚举
 */
public enum AgentLlmObservationDocumentation implements ObservationDocumentation {

    /**
     * Agent LLM 调用观测
     */
    AGENT_LLM {
        // The convention is only named here as a class and never instantiated by this enum, so it
        // must be kept in step with the convention the observation is actually started with.
        @Override
        public Class<? extends ObservationConvention<? extends Observation.Context>> getDefaultConvention() {
            return DefaultAgentLlmObservationConvention.class;
        }

        @Override
        public KeyName[] getLowCardinalityKeyNames() {
            // Because values() returns every constant, adding a constant to LowCardinalityKeyNames
            // declares it here with no further change.
            return LowCardinalityKeyNames.values();
        }

        @Override
        public KeyName[] getHighCardinalityKeyNames() {
            // Likewise, every HighCardinalityKeyNames constant is declared automatically.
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
                // Delegates to the shared attribute, so this key equals the operation key of every
                // other AI observation kind.
                return AiObservationAttributes.AI_OPERATION_TYPE.value();
            }
        },
        AI_PROVIDER {
            @Override
            public String asString() {
                // Shared with the other AI observations in the same way as the operation type.
                return AiObservationAttributes.AI_PROVIDER.value();
            }
        },
        AGENT_NAME {
            @Override
            public String asString() {
                // Unlike the other keys, this one uses the nova. prefix rather than nova_ai.
                return "nova.agent.name";
            }
        },
        REQUEST_MODEL {
            @Override
            public String asString() {
                // As a low-cardinality key, each distinct model name yields its own metric tag
                // combination.
                return "nova_ai.request.model";
            }
        }
    }

    /**
     * 高基数键名（用于 Trace Span）
     */
    public enum HighCardinalityKeyNames implements KeyName {

        STREAM {
            @Override
            public String asString() {
                return "nova.agent.llm.stream";
            }
        },
        TOOL_COUNT {
            @Override
            public String asString() {
                // The tool count varies per call, which is why it is kept off the low-cardinality
                // metric tags.
                return "nova.agent.llm.tool_count";
            }
        },
        USAGE_INPUT_TOKENS {
            @Override
            public String asString() {
                // Token counts differ on nearly every call; as high-cardinality values,
                // Micrometer's meter handling leaves them out of metric tags.
                return "nova_ai.usage.input_tokens";
            }
        },
        USAGE_OUTPUT_TOKENS {
            @Override
            public String asString() {
                return "nova_ai.usage.output_tokens";
            }
        },
        USAGE_TOTAL_TOKENS {
            @Override
            public String asString() {
                return "nova_ai.usage.total_tokens";
            }
        }
    }
}
