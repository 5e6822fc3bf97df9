/*
 * Hands out the trace storage that the trace handler and trace contexts write through. By default
 * it is an in-memory storage; an application may set its own.
 */
package kd.ai.nova.observation;

import kd.ai.nova.observation.trace.storage.InMemoryTraceDataStorage;
import kd.ai.nova.observation.trace.storage.TraceDataStorage;

/**
 * 观测组件工厂
 */
public final class ObservationFactory {

    private static volatile TraceDataStorage traceStorage = new InMemoryTraceDataStorage();

    private ObservationFactory() {
    }

    public static TraceDataStorage getTraceStorage() {
        return traceStorage;
    }

    public static void setTraceStorage(TraceDataStorage storage) {
        traceStorage = storage;
    }
}
