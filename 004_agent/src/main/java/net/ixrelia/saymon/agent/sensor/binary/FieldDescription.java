/*
 * Describes one field of a binary reply (name, conversion type, byte offset and optional length)
 * and converts the bytes sliced for it into a string. Gson fills it from parseParams JSON, mapping
 * keys to the field names; the sensors do the slicing and call getFieldValue.
 */
package net.ixrelia.saymon.agent.sensor.binary;

import java.math.BigInteger;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import net.sf.oval.constraint.MemberOf;
import net.sf.oval.constraint.NotNull;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.Nullable;

class FieldDescription {

    static final Pattern HEX_FORMAT = Pattern.compile("..(?!$)");

    @NotNull
    private final String fieldName;

    @NotNull @MemberOf({"text", "integer", "custom-hex-fractional", "hex"})
    private final String fieldType;

    @NotNull
    private final Integer offset;
    private final Integer length; // null or 0: to the end

    FieldDescription(Integer length, Integer offset, String fieldName, String fieldType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.offset = offset;
        this.length = length;
    }

    @Nullable
    public Integer getLength() {
        return length;
    }

    Integer getOffset() {
        return offset;
    }

    String getFieldName() {
        return fieldName;
    }

    String getFieldValue(byte[] bytes) {
        String responseString = DatatypeConverter.printHexBinary(bytes);
        if ("text".equalsIgnoreCase(fieldType)) {
            // Decodes with the platform default charset.
            return new String(bytes);
        } else if ("integer".equalsIgnoreCase(fieldType)) {
            // Big-endian two's complement: 0x01 0x00 gives 256 and 0xFF gives -1; an empty slice
            // throws NumberFormatException.
            return new BigInteger(bytes).toString();
        } else if ("little-endian-integer".equalsIgnoreCase(fieldType)) {
            // Reversing first reads the bytes as little-endian: 0x00 0x01 gives 256.
            byte[] reversedBytes = ArrayUtils.clone(bytes);
            ArrayUtils.reverse(reversedBytes);
            return new BigInteger(reversedBytes).toString();
        } else if ("custom-hex-fractional".equalsIgnoreCase(fieldType)) {
            // The first byte is the whole part and the remaining bytes form one number over 256:
            // 0x02 0x80 gives 2 + 128/256 = 2.5. Fewer than two bytes throws.
            int intPart = Integer.parseInt(responseString.substring(0, 2), 16);
            double divPart = Integer.parseInt(responseString.substring(2),16);
            return String.valueOf(intPart + divPart/256d);
        } else if ("hex".equalsIgnoreCase(fieldType)) {
            return HEX_FORMAT.matcher(responseString).replaceAll("$0:");
        }

        else throw new IllegalArgumentException("Unknown field type: " + fieldType);
    }
}
