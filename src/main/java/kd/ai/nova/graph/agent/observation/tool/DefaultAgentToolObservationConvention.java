/*
 * Maps an AgentToolObservationContext onto the observation name, contextual name and tags
 * Micrometer attaches to an agent tool call. Four protected methods build the low-cardinality
 * tags, one per key, so a subclass can change one without rewriting the rest. The high-cardinality
 * tags carry the call's arguments and its result, with the result cut to a bounded length. The
 * name is fixed per instance and everything else is computed from the context on each call.
 * AgentToolObservationDocumentation names this class as the default for AGENT_TOOL.
 */
package kd.ai.nova.graph.agent.observation.tool;

import io.micrometer.common.KeyValue;
import io.micrometer.common.KeyValues;

import kd.ai.nova.graph.agent.observation.tool.AgentToolObservationDocumentation.HighCardinalityKeyNames;
import kd.ai.nova.graph.agent.observation.tool.AgentToolObservationDocumentation.LowCardinalityKeyNames;

/**
 * Default implementation of {@link AgentToolObservationConvention}.
 *
 * <p>Produces the following observation semantics:</p>
 * <ul>
 *   <li>Observation name: {@code "nova.agent.tool"}</li>
 *   <li>Contextual name: {@code "agent_tool {toolName}"}</li>
 *   <li>Low-cardinality key values: AI operation type, AI provider,
 *       {@code nova.agent.name}, {@code nova.agent.tool.name}</li>
 *   <li>High-cardinality key values: {@code nova.agent.tool.arguments},
 *       {@code nova.agent.tool.result}</li>
 * </ul>
 *
 * <p>This is a stateless, thread-safe convention. Subclasses may override
 * individual key-value methods to customize attributes.</p>
 */
public class DefaultAgentToolObservationConvention implements AgentToolObservationConvention {

    /** The default observation name. */
    public static final String DEFAULT_NAME = "nova.agent.tool";

    private static final String NONE = "none";
    /**
     * Maximum number of result characters copied into the result tag before the text is cut and
     * marked.
     */
    private static final int MAX_RESULT_LENGTH = 1000;

    private final String name;

    /**
     * Creates a convention with the default name ({@code "nova.agent.tool"}).
     */
    public DefaultAgentToolObservationConvention() {
        this(DEFAULT_NAME);
    }

    /**
     * Creates a convention with a custom name.
     *
     * @param name the observation name
     */
    public DefaultAgentToolObservationConvention(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getContextualName(AgentToolObservationContext context) {
        // A context built without a tool name stores unknown, so its contextual name is agent_tool
        // unknown.
        return "agent_tool " + context.getToolName();
    }

    @Override
    public KeyValues getLowCardinalityKeyValues(AgentToolObservationContext context) {
        // All four keys are always emitted; the agent and tool names fall back to none when null.
        return KeyValues.of(
                aiOperationType(),
                aiProvider(),
                agentName(context),
                toolName(context));
    }

    /**
     * The AI operation type key-value: {@code "agent_tool"}.
     *
     * @return the operation type key-value
     */
    protected KeyValue aiOperationType() {
        return KeyValue.of(LowCardinalityKeyNames.AI_OPERATION_TYPE, "agent_tool");
    }

    /**
     * The AI provider key-value: {@code "nova"}.
     *
     * @return the provider key-value
     */
    protected KeyValue aiProvider() {
        // The provider value is fixed and does not depend on the context.
        return KeyValue.of(LowCardinalityKeyNames.AI_PROVIDER, "nova");
    }

    /**
     * The {@code nova.agent.name} key-value.
     *
     * @param context the observation context
     * @return the agent name key-value
     */
    protected KeyValue agentName(AgentToolObservationContext context) {
        return KeyValue.of(LowCardinalityKeyNames.AGENT_NAME,
                context.getAgentName() != null ? context.getAgentName() : NONE);
    }

    /**
     * The {@code nova.agent.tool.name} key-value.
     *
     * @param context the observation context
     * @return the tool name key-value
     */
    protected KeyValue toolName(AgentToolObservationContext context) {
        return KeyValue.of(LowCardinalityKeyNames.TOOL_NAME,
                context.getToolName() != null ? context.getToolName() : NONE);
    }

    @Override
    public KeyValues getHighCardinalityKeyValues(AgentToolObservationContext context) {
        // KeyValues is immutable and and returns a new instance, so each addition must be
        // reassigned to keyValues.
        KeyValues keyValues = KeyValues.empty();

        // A context from the builder always has arguments, because the constructor substitutes the
        // empty JSON object, so this tag is present for every such call.
        if (context.getToolArguments() != null) {
            keyValues = keyValues.and(HighCardinalityKeyNames.TOOL_ARGUMENTS.asString(),
                    context.getToolArguments());
        }

        // The result tag is added only after setToolResult has stored a non-null value.
        if (context.getToolResult() != null) {
            String result = context.getToolResult();
            // A result longer than 1000 characters keeps its first 1000 and gains the suffix, so
            // 1500 characters become 1014; a result of exactly 1000 is kept whole.
            if (result.length() > MAX_RESULT_LENGTH) {
                result = result.substring(0, MAX_RESULT_LENGTH) + "...(truncated)";
            }
            // Only the result is capped; the arguments are tagged at full length.
            keyValues = keyValues.and(HighCardinalityKeyNames.TOOL_RESULT.asString(), result);
        }

        return keyValues;
    }
}
