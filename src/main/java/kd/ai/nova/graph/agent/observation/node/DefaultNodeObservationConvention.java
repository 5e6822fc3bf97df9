/*
 * Maps a NodeObservationContext onto the observation name, contextual name and low-cardinality
 * tags that Micrometer attaches to an agent node execution. The observation name is fixed per
 * instance when it is constructed. The contextual name and the tags are computed from the context
 * on every call, so one instance can serve all node observations. getLowCardinalityKeyValues
 * assembles its tags from three protected methods, one per key, so a subclass can replace one tag
 * without touching the others. NodeObservationDocumentation names this class as the default
 * convention for the AGENT_NODE observation.
 */
package kd.ai.nova.graph.agent.observation.node;

import io.micrometer.common.KeyValue;
import io.micrometer.common.KeyValues;

import kd.ai.nova.graph.agent.observation.node.NodeObservationDocumentation.LowCardinalityKeyNames;

/**
 * Default implementation of {@link NodeObservationConvention}.
 *
 * <p>Produces the following observation semantics:</p>
 * <ul>
 *   <li>Observation name: {@code "nova.agent.node"}</li>
 *   <li>Contextual name: {@code "agent_node {nodeName}"}</li>
 *   <li>Low-cardinality key values: AI operation type, {@code nova.agent.name},
 *       {@code nova.agent.node.name}</li>
 * </ul>
 *
 * <p>This is a stateless, thread-safe convention. Subclasses may override
 * individual key-value methods to customize attributes.</p>
 */
public class DefaultNodeObservationConvention implements NodeObservationConvention {

    /** The default observation name. */
    public static final String DEFAULT_NAME = "nova.agent.node";

    /**
     * Tag value used when the context has no agent or node name, so each key always gets a
     * non-null value.
     */
    private static final String NONE = "none";

    /**
     * Observation name returned by getName; set once in the constructor and never changed.
     */
    private final String name;

    /**
     * Creates a convention with the default name ({@code "nova.agent.node"}).
     */
    public DefaultNodeObservationConvention() {
        this(DEFAULT_NAME);
    }

    /**
     * Creates a convention with a custom name.
     *
     * @param name the observation name
     */
    public DefaultNodeObservationConvention(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getContextualName(NodeObservationContext context) {
        // Plain string concatenation: node plan gives agent_node plan, and a null node name would
        // appear as the text null rather than none.
        return "agent_node " + context.getNodeName();
    }

    @Override
    public KeyValues getLowCardinalityKeyValues(NodeObservationContext context) {
        // All three keys are always emitted, in this order; for a null agent name and node plan
        // the values are agent_node, none and plan.
        return KeyValues.of(
                aiOperationType(),
                agentName(context),
                nodeName(context));
    }

    /**
     * The AI operation type key-value: {@code "agent_node"}.
     *
     * @return the operation type key-value
     */
    protected KeyValue aiOperationType() {
        return KeyValue.of(LowCardinalityKeyNames.AI_OPERATION_TYPE, "agent_node");
    }

    /**
     * The {@code nova.agent.name} key-value.
     *
     * @param context the observation context
     * @return the agent name key-value
     */
    protected KeyValue agentName(NodeObservationContext context) {
        return KeyValue.of(LowCardinalityKeyNames.AGENT_NAME,
                context.getAgentName() != null ? context.getAgentName() : NONE);
    }

    /**
     * The {@code nova.agent.node.name} key-value.
     *
     * @param context the observation context
     * @return the node name key-value
     */
    protected KeyValue nodeName(NodeObservationContext context) {
        return KeyValue.of(LowCardinalityKeyNames.NODE_NAME,
                context.getNodeName() != null ? context.getNodeName() : NONE);
    }
}
