/*
 * Gives typed read access to a Gson-parsed JSON object and turns its values into text through the
 * text helper, which AgentTaskPayloadDto also uses.
 */
package net.ixrelia.saymon.agent.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Read access to a JSON object parsed by Gson, whose numbers are Doubles.
 */
public class JsonMap {

    private final Map<String, Object> data;

    public JsonMap(Map<String, Object> data) {
        this.data = Objects.requireNonNull(data, "data could not be null");
    }

    /**
     * A number or boolean is returned as text; a whole number without a fraction ("8080", not
     * "8080.0").
     */
    public Optional<String> getStringField(String key) {
        return Optional.ofNullable(text(data.get(key)));
    }

    /**
     * Every entry with a non-null value, as text.
     */
    public Map<String, String> getStringMap() {
        final Map<String, String> map = new LinkedHashMap<>();
        data.forEach((key, value) -> {
            // Null values are left out of the result rather than mapped to null.
            if (value != null) {
                map.put(key, text(value));
            }
        });
        return map;
    }

    static String text(Object value) {
        // Whole Doubles whose size is below 1e15 print as longs: 8080.0 gives "8080" and -3.0
        // gives "-3". Values such as 2.5, NaN and 1.0E15 keep Double's own text.
        if (value instanceof Double number && number % 1 == 0 && Math.abs(number) < 1e15) {
            return Long.toString(number.longValue());
        }
        // null passes through unchanged, so getStringField stays empty for a JSON null.
        return value == null ? null : value.toString();
    }
}
