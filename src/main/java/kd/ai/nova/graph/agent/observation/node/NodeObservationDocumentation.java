/*
 * Declares the single AGENT_NODE observation for Micrometer's documentation support, ties it to
 * DefaultNodeObservationConvention as its default convention, and lists the tag keys that
 * convention emits. The nested LowCardinalityKeyNames constants are the KeyName objects the
 * convention passes to KeyValue.of, so changing a key string here also changes the tag key that
 * observations carry.
 */
package kd.ai.nova.graph.agent.observation.node;

import io.micrometer.common.docs.KeyName;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;
import io.micrometer.observation.docs.ObservationDocumentation;

import kd.ai.nova.observation.conventions.AiObservationAttributes;

/**
 * Documentation of all observations for nova AI agent node executions.
 *
 * <p>Enumerates the key names that the {@link NodeObservationConvention} may produce.</p>
 */
public enum NodeObservationDocumentation implements ObservationDocumentation {

    /**
     * The observation for a single agent node execution.
     */
    AGENT_NODE {
        @Override
        public Class<? extends ObservationConvention<? extends Observation.Context>> getDefaultConvention() {
            return DefaultNodeObservationConvention.class;
        }

        @Override
        public KeyName[] getLowCardinalityKeyNames() {
            // Returns every LowCardinalityKeyNames constant, so adding a constant there documents
            // the new key automatically.
            return LowCardinalityKeyNames.values();
        }

        @Override
        public KeyName[] getHighCardinalityKeyNames() {
            // Node observations declare no high-cardinality keys, which matches the default
            // convention: it does not override the high-cardinality method.
            return new KeyName[0];
        }
    };

    /**
     * Low-cardinality key names for node observations.
     */
    public enum LowCardinalityKeyNames implements KeyName {

        /** The type of AI operation: always {@code "agent_node"}. */
        AI_OPERATION_TYPE {
            @Override
            public String asString() {
                // The key string comes from the shared AI attribute constant, so node and tool
                // observations use one operation-type key; the convention supplies the value
                // agent_node.
                return AiObservationAttributes.AI_OPERATION_TYPE.value();
            }
        },

        /** The agent name. */
        AGENT_NAME {
            @Override
            public String asString() {
                return "nova.agent.name";
            }
        },

        /** The node name. */
        NODE_NAME {
            @Override
            public String asString() {
                return "nova.agent.node.name";
            }
        }
    }
}
