/*
 * Serializes values to JSON text for span attributes. Plain framework classes without getters are
 * written by their fields, and a value that cannot be serialized falls back to its string form, so
 * this never throws.
 */
package kd.ai.nova.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON 工具
 */
public final class JsonParser {

    private static final Logger log = LoggerFactory.getLogger(JsonParser.class);

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private JsonParser() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            log.debug("Failed to serialize {} to JSON", value != null ? value.getClass().getName() : null, e);
            return String.valueOf(value);
        }
    }
}
