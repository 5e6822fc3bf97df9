/*
 * Configuration of one graph run: the thread id, which is the conversation id, and metadata entries
 * such as the agent's name and description. Built once with the builder and read-only afterwards.
 */
package kd.ai.nova.graph;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.ai.nova.graph.utils.TypeRef;

/**
 * 图运行配置
 */
public class RunnableConfig {

    private final String threadId;
    private final Map<String, Object> metadata;

    private RunnableConfig(String threadId, Map<String, Object> metadata) {
        this.threadId = threadId;
        this.metadata = metadata;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * 会话 ID（conversationId）
     */
    public Optional<String> threadId() {
        return Optional.ofNullable(threadId);
    }

    public Optional<Object> metadata(String key) {
        return Optional.ofNullable(metadata.get(key));
    }

    /**
     * The metadata value for the key, empty when it is absent or not of the referenced type.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> metadata(String key, TypeRef<T> typeRef) {
        return metadata(key).filter(typeRef.getRawClass()::isInstance).map(value -> (T) value);
    }

    public static final class Builder {
        private String threadId;
        private final Map<String, Object> metadata = new HashMap<>();

        private Builder() {
        }

        public Builder threadId(String threadId) {
            this.threadId = threadId;
            return this;
        }

        public Builder addMetadata(String key, Object value) {
            this.metadata.put(key, value);
            return this;
        }

        public RunnableConfig build() {
            return new RunnableConfig(threadId, new HashMap<>(metadata));
        }
    }
}
