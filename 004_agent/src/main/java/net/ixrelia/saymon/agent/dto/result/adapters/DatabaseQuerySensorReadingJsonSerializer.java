/*
 * Converts a database query sensor reading into a Gson JSON array holding one object per result
 * row, with each cell stored as a property named by its key. Null values become JSON null, numbers
 * and booleans keep their JSON types, and any other value is written as its toString() text.
 */
package net.ixrelia.saymon.agent.dto.result.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.ixrelia.saymon.agent.dto.result.DatabaseQueryResultRow;
import net.ixrelia.saymon.agent.dto.result.DatabaseQuerySensorReading;

import org.apache.commons.lang3.tuple.Pair;

public class DatabaseQuerySensorReadingJsonSerializer
    implements JsonSerializer<DatabaseQuerySensorReading> {
  @Override
  public JsonElement serialize(DatabaseQuerySensorReading src,
      Type typeOfSrc,
      JsonSerializationContext context) {
    JsonArray out = new JsonArray();
    // An empty reading produces an empty array, [].
    for (DatabaseQueryResultRow row : src) {
      JsonObject jsonRow = new JsonObject();
      for (Pair<String, Object> cell : row) {
        Object value = cell.getValue();
        JsonElement jsonValue;
        if (value == null) {
          jsonValue = JsonNull.INSTANCE;
        } else if (value instanceof Number) {
          jsonValue = new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
          jsonValue = new JsonPrimitive((Boolean) value);
        } else {
          jsonValue = new JsonPrimitive(value.toString());
        }
        // JsonObject.add replaces an earlier property with the same key, so a row with repeated
        // column names keeps only the last cell's value.
        jsonRow.add(cell.getKey(), jsonValue);
      }
      out.add(jsonRow);
    }
    return out;
  }
}
