/*
 * Declares the AGENT_TOOL observation for Micrometer's documentation support and names
 * DefaultAgentToolObservationConvention as its default convention. Two nested enums hold the tag
 * keys. The low-cardinality keys identify the operation, provider, agent and tool. The
 * high-cardinality keys carry the arguments and result of each call. The convention builds its
 * tags from these constants, so changing a key string here changes what observations emit.
 */
package kd.ai.nova.graph.agent.observation.tool;

import io.micrometer.common.docs.KeyName;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;
import io.micrometer.observation.docs.ObservationDocumentation;

import kd.ai.nova.observation.conventions.AiObservationAttributes;

/**
 * Documentation of all observations for nova AI agent tool calls.
 *
 * <p>Enumerates the full set of key names (both low-cardinality and high-cardinality)
 * that the {@link AgentToolObservationConvention} may produce.</p>
 */
public enum AgentToolObservationDocumentation implements ObservationDocumentation {

    /**
     * The observation for a single agent tool call.
     */
    AGENT_TOOL {
        @Override
        public Class<? extends ObservationConvention<? extends Observation.Context>> getDefaultConvention() {
            return DefaultAgentToolObservationConvention.class;
        }

        @Override
        public KeyName[] getLowCardinalityKeyNames() {
            return LowCardinalityKeyNames.values();
        }

        @Override
        public KeyName[] getHighCardinalityKeyNames() {
            // Arguments and results differ on nearly every call, so they are listed here rather
            // than among the low-cardinality keys that can serve as metric dimensions.
            return HighCardinalityKeyNames.values();
        }
    };

    /**
     * Low-cardinality key names for tool call observations.
     */
    public enum LowCardinalityKeyNames implements KeyName {

        /** The type of AI operation: always {@code "agent_tool"}. */
        AI_OPERATION_TYPE {
            @Override
            public String asString() {
                // Shares the operation-type key with node observations; the two are told apart by
                // the values agent_tool and agent_node that the conventions set.
                return AiObservationAttributes.AI_OPERATION_TYPE.value();
            }
        },

        /**
         * Key for the provider tag, taken from the shared AI attribute constants; the default
         * convention always sets it to nova.
         */
        AI_PROVIDER {
            @Override
            public String asString() {
                return AiObservationAttributes.AI_PROVIDER.value();
            }
        },

        /** The agent name. */
        AGENT_NAME {
            @Override
            public String asString() {
                return "nova.agent.name";
            }
        },

        /** The tool name. */
        TOOL_NAME {
            @Override
            public String asString() {
                return "nova.agent.tool.name";
            }
        }
    }

    /**
     * High-cardinality key names for tool call observations.
     */
    public enum HighCardinalityKeyNames implements KeyName {

        /** The tool arguments (JSON string). */
        TOOL_ARGUMENTS {
            @Override
            public String asString() {
                // The convention stores the arguments under this key at full length; a context
                // built without arguments carries the empty JSON object text.
                return "nova.agent.tool.arguments";
            }
        },

        /** The tool execution result. */
        TOOL_RESULT {
            @Override
            public String asString() {
                return "nova.agent.tool.result";
            }
        }
    }
}
