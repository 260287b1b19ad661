/*
 * Wraps a task's Gson-parsed payload map and converts single fields on demand into strings,
 * numbers, booleans, durations, lists, maps or enum constants. Every getter passes its key and a
 * conversion to the private field helper. That helper looks the key up and applies the conversion
 * only to a non-null value. Whole-number conversions go through exact, so Gson's Doubles must hold
 * no fraction and must fit the target type. Text conversions use JsonMap.text, which prints whole
 * Doubles without a trailing ".0".
 */
package net.ixrelia.saymon.agent.dto;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Typed read access to a task payload parsed by Gson (numbers are Doubles). A missing or null
 * field gives an empty Optional; a value that cannot be converted throws, which fails the task's
 * creation.
 */
public class AgentTaskPayloadDto {

    /**
     * Kept as the same map object that was passed in, so later changes to that map show through
     * every getter.
     */
    private final Map<String, Object> data;

    public AgentTaskPayloadDto(Map<String, Object> data) {
        this.data = Objects.requireNonNull(data, "data could not be null");
    }

    public Map<String, ?> getData() {
        return data;
    }

    public Optional<String> getStringField(String key) {
        return field(key, JsonMap::text);
    }

    public Optional<Integer> getIntegerField(String key) {
        // A Number must be whole and within int range: 8080.0 gives 8080, while 8080.5 or 3.0E9
        // throws ArithmeticException. Text is parsed by Integer.valueOf, so "8080.0" throws
        // NumberFormatException.
        return field(key, value -> value instanceof Number n ? Integer.valueOf(exact(n).intValueExact()) : Integer.valueOf(value.toString().trim()));
    }

    public Optional<Long> getLongField(String key) {
        return field(key, value -> value instanceof Number n ? Long.valueOf(exact(n).longValueExact()) : Long.valueOf(value.toString().trim()));
    }

    public Optional<Boolean> getBooleanField(String key) {
        // Never fails: any text other than "true" in any case, such as "yes", gives false.
        return field(key, value -> value instanceof Boolean b ? b : Boolean.valueOf(value.toString().trim()));
    }

    /**
     * A number (or numeric text) is seconds, fractions allowed; text may also be ISO-8601, e.g.
     * "PT1M".
     */
    public Optional<Duration> getDurationField(String key) {
        return field(key, value -> {
            final String text = value.toString().trim();
            // Duration.parse also accepts lower case, so "pt1m" is taken as ISO-8601 too.
            if (text.toUpperCase(Locale.ROOT).startsWith("P")) {
                return Duration.parse(text);
            }
            // Seconds are rounded to whole milliseconds: 1.5 gives 1500 ms, and 0.0004 gives 0.
            return Duration.ofMillis(Math.round((value instanceof Number n ? n.doubleValue() : Double.parseDouble(text)) * 1000));
        });
    }

    /**
     * A JSON array, each element as text; a single value gives a one-element list.
     */
    public Optional<List<String>> getStringListField(String key) {
        return field(key, value -> value instanceof List<?> list
            ? list.stream().map(JsonMap::text).collect(Collectors.toList())
            : List.of(JsonMap.text(value)));
    }

    public Optional<Map<String, String>> getStringMapField(String key) {
        // The value must be a JSON object, or the cast throws ClassCastException. Keys become text
        // with String.valueOf, and null values stay null.
        return field(key, value -> {
            final Map<String, String> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), JsonMap.text(v)));
            return map;
        });
    }

    /**
     * Matches the constant's name ignoring case and underscores, so "xml", "XML" and, for SNMP_GET,
     * "snmpGet" all match.
     */
    public <E extends Enum<E>> Optional<E> getEnumField(String key, Class<E> enumClass) {
        return field(key, value -> {
            // Underscores are dropped on both sides, so "snmp_get" also matches SNMP_GET. If two
            // constants differ only by underscores, the first one declared wins.
            final String text = value.toString().trim().replace("_", "");
            return Arrays.stream(enumClass.getEnumConstants())
                .filter(constant -> constant.name().replace("_", "").equalsIgnoreCase(text))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Illegal value for " + key + ": " + value));
        });
    }

    private <T> Optional<T> field(String key, Function<Object, T> conversion) {
        // A conversion that returns null also gives an empty Optional, because Optional.map treats
        // a null result as absent.
        return Optional.ofNullable(data.get(key)).map(conversion);
    }

    private static BigDecimal exact(Number number) {
        // Built from the number's printed text, e.g. "8080.0" for a Double, so the exact-value
        // methods fail only on a real fraction or on overflow.
        return new BigDecimal(number.toString());
    }
}
