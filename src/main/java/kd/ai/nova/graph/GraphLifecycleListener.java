/*
 * Callbacks a graph runtime makes as a run moves from the start sentinel through its nodes and
 * edges to the end sentinel, or fails. Every callback is a no-op by default, so a listener
 * overrides only what it needs.
 */
package kd.ai.nova.graph;

import java.util.Map;

/**
 * 图执行生命周期监听器
 */
public interface GraphLifecycleListener {

    /**
     * Called when a node starts; for a run, with the start sentinel {@code __START__}.
     */
    default void onStart(String nodeId, Map<String, Object> state, RunnableConfig config) {
    }

    /**
     * Called just before a node executes.
     */
    default void before(String nodeId, Map<String, Object> state, RunnableConfig config, Long curTime) {
    }

    /**
     * Called just after a node has executed.
     */
    default void after(String nodeId, Map<String, Object> state, RunnableConfig config, Long curTime) {
    }

    /**
     * Called when a node completes; for a run, with the end sentinel {@code __END__}.
     */
    default void onComplete(String nodeId, Map<String, Object> state, RunnableConfig config) {
    }

    /**
     * Called when a node fails, which ends the run.
     */
    default void onError(String nodeId, Map<String, Object> state, Throwable ex, RunnableConfig config) {
    }

    /**
     * Called before the edge leaving a node is resolved.
     */
    default void beforeEdge(String sourceNodeId, Map<String, Object> state, RunnableConfig config) {
    }

    /**
     * Called once the edge leaving a node has chosen the next node.
     */
    default void afterEdge(String sourceNodeId, String nextNodeId, Map<String, Object> state, RunnableConfig config) {
    }
}
