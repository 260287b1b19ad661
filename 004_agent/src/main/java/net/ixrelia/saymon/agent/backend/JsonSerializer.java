/*
 * Turns any object into Kafka value bytes by writing it as JSON with the given Gson and encoding
 * that text as UTF-8.
 */
package net.ixrelia.saymon.agent.backend;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.kafka.common.serialization.Serializer;

/**
 * Kafka value serializer: any message object as UTF-8 JSON text.
 */
public class JsonSerializer implements Serializer<Object> {

    private final Gson gson;

    public JsonSerializer(Gson gson) {
        this.gson = Objects.requireNonNull(gson, "gson could not be null");
    }

    @Override
    public byte[] serialize(String topic, Object data) {
        // A null value stays null instead of becoming the JSON text "null".
        return data == null ? null : gson.toJson(data).getBytes(StandardCharsets.UTF_8);
    }
}
