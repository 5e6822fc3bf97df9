/*
 * Assembles the module. createLifecycleListener takes the application's MeterRegistry, creates the
 * ObservationRegistry with the trace, LLM, tool, node and hook handlers registered, keeps both in
 * the shared configuration and returns the listener to hand to the graph runtime. The listener
 * reads the MeterRegistry back from that configuration for its edge counters, and an application
 * may register its own handlers on the same ObservationRegistry.
 */
package kd.ai.nova.graph.agent.observation;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.ObservationRegistry;

import kd.ai.nova.graph.agent.observation.hook.HookObservationHandler;
import kd.ai.nova.graph.agent.observation.llm.AgentLlmObservationHandler;
import kd.ai.nova.graph.agent.observation.node.NodeObservationHandler;
import kd.ai.nova.graph.agent.observation.tool.AgentToolObservationHandler;
import kd.ai.nova.graph.agent.observation.trace.AgentTraceLoggingHandler;

/**
 * Agent 观测组件工厂
 */
public final class AgentObservationFactory {

    /**
     * Replaced by each createLifecycleListener call; before the first, it holds no MeterRegistry.
     */
    private static volatile ObservationRegistryConfig config =
            new ObservationRegistryConfig(null, ObservationRegistry.NOOP);

    private AgentObservationFactory() {
    }

    /**
     * Creates the listener a graph runtime is given, on a new ObservationRegistry with this
     * module's handlers. Without a MeterRegistry the LLM and tool metric handlers are left out.
     */
    public static AgentObservationLifecycleListener createLifecycleListener(MeterRegistry meterRegistry) {
        ObservationRegistry observationRegistry = ObservationRegistry.create();
        observationRegistry.observationConfig().observationHandler(new AgentTraceLoggingHandler());
        if (meterRegistry != null) {
            observationRegistry.observationConfig()
                    .observationHandler(new AgentLlmObservationHandler(meterRegistry))
                    .observationHandler(new AgentToolObservationHandler(meterRegistry));
        }
        observationRegistry.observationConfig()
                .observationHandler(new NodeObservationHandler())
                .observationHandler(new HookObservationHandler());
        config = new ObservationRegistryConfig(meterRegistry, observationRegistry);
        return new AgentObservationLifecycleListener(observationRegistry);
    }

    /**
     * The current configuration, never null.
     */
    public static ObservationRegistryConfig getObservationRegistryConfig() {
        return config;
    }

    /**
     * The registries the module was assembled with.
     */
    public static final class ObservationRegistryConfig {

        private final MeterRegistry meterRegistry;
        private final ObservationRegistry observationRegistry;

        ObservationRegistryConfig(MeterRegistry meterRegistry, ObservationRegistry observationRegistry) {
            this.meterRegistry = meterRegistry;
            this.observationRegistry = observationRegistry;
        }

        /**
         * The application's MeterRegistry, or null when none was given.
         */
        public MeterRegistry getMeterRegistry() {
            return meterRegistry;
        }

        public ObservationRegistry getObservationRegistry() {
            return observationRegistry;
        }
    }
}
