/*
 * Connects to a TCP endpoint, sends bytes decoded from colon-separated hex and turns the reply
 * into a map of named string values. parseParams JSON lists alternative branches of
 * FieldDescription entries; branches are tried in order, and the first that leaves any field in
 * the map wins. Reply bytes are read only as far as the current field needs and kept in one
 * growing buffer, so later fields and branches reread offsets without touching the stream.
 */
package net.ixrelia.saymon.agent.sensor.binary;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryProtocolTcpSensor implements Sensor {

    private static final byte[] INITIAL_BUFFER = new byte[0];
    /**
     * Hex byte pairs, optionally colon-separated, such as 2f:af or 2faf; matches() needs the whole
     * string, so an odd digit count fails before any connection.
     */
    private static final Pattern DATA_FORMAT = Pattern.compile("([0-9a-fA-F]{2})+?(:[0-9a-fA-F]{2})*"); //2f:af
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final BinaryProtocolRequest payload;
    private final Gson gson;

    BinaryProtocolTcpSensor(BinaryProtocolRequest payload, Gson gson) {
        this.payload = payload;
        this.gson = gson;
    }

    @Override
    public Map getReadings() throws SensorException {
        if (!DATA_FORMAT.matcher(payload.getData()).matches())
            throw new SensorException("Invalid input data");

        Socket socket = new Socket();
        String host = payload.getHost();
        int port = payload.getPort();
        try {
            int timeout = (int) payload.getTimeout().toMillis();
            logger.debug("--> Trying to connect to TCP socket: {}:{}", host, port);
            socket.connect(new InetSocketAddress(host, port), timeout);
            logger.debug("<-- Successfully connected to TCP socket: {}:{}", host, port);
            // Set after connecting, so each blocking read below gives up after the same timeout
            // with SocketTimeoutException.
            socket.setSoTimeout(timeout);
            OutputStream request = socket.getOutputStream();
            String message = StringUtils.join(payload.getData().split(":"),""); // convert back to HEX
            // 2f:af was joined to 2faf above, which becomes the two bytes 0x2F 0xAF.
            byte[] hexBinary = DatatypeConverter.parseHexBinary(message);
            logger.debug("--> Sending HEX binary data: {}", message);
            request.write(hexBinary);

            Exception parseException = null;

            InputStream response = socket.getInputStream();
            Map<String, String> result = new LinkedHashMap<>();
            Type listType = new TypeToken<LinkedList<ArrayList<FieldDescription>>>(){}.getType();

            //Get the Java object from the JSON string
            List<List<FieldDescription>> branchList = Optional.ofNullable((List<List<FieldDescription>>)gson.fromJson(payload.getParseParams(), listType)).orElse(Collections.emptyList());
            // When parseParams deserialize to null or an empty list, the whole reply is read until
            // the peer closes the stream and returned hex-formatted under the single key response.
            if (branchList.isEmpty()) {
                // special case: return response any way
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                IOUtils.copy(response, byteArrayOutputStream);
                byte[] hexBytes = byteArrayOutputStream.toByteArray();
                logger.debug("<-- Received HEX binary data: {}", hexBytes);
                String responseString = DatatypeConverter.printHexBinary(hexBytes);
                result.put("response", FieldDescription.HEX_FORMAT.matcher(responseString).replaceAll("$0:"));
            } else {
                // buffer and bytesRead are shared by all branches because consumed stream bytes
                // cannot be reread; a fallback branch sees the same offsets the failed one saw.
                byte[] buffer = INITIAL_BUFFER;
                int bytesRead = 0;
                for (Iterator<List<FieldDescription>> branchIterator = branchList.iterator(); result.isEmpty() && branchIterator.hasNext(); ) {
                    List<FieldDescription> fieldDescriptions = branchIterator.next();
                    for (FieldDescription fieldDescription : fieldDescriptions) {
                        try {
                            if (result.containsKey(fieldDescription.getFieldName()))
                                continue;

                            Integer length = fieldDescription.getLength();
                            int offset = fieldDescription.getOffset();
                            String name = fieldDescription.getFieldName();
                            if (length != null && length != 0) {
                                // Reads only what is missing: with 4 bytes buffered, a field at
                                // offset 2 with length 4 needs 2 - 4 + 4 = 2 more.
                                if (offset + length > bytesRead) {
                                    int bytesToBeRead = offset - bytesRead + length;
                                    // Returns fewer bytes if the stream ends first; subarray below
                                    // then clamps, so the field can come out short or empty.
                                    byte[] tempBuffer = response.readNBytes(bytesToBeRead);
                                    buffer = ArrayUtils.addAll(buffer, tempBuffer);
                                    bytesRead += tempBuffer.length;
                                }
                                byte[] hexBytes = ArrayUtils.subarray(buffer, offset, offset + length);
                                logger.debug("<-- Received HEX binary data: {}", hexBytes);
                                String fieldValue = fieldDescription.getFieldValue(hexBytes);
                                result.put(name, fieldValue);
                            } else {
                                // read all remaining if the length haven't been provided
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                // Reads until the peer closes; a read timeout here reaches the
                                // catch below as an IOException.
                                IOUtils.copyLarge(response, byteArrayOutputStream);
                                byte[] tempBuffer = byteArrayOutputStream.toByteArray();
                                buffer = ArrayUtils.addAll(buffer, tempBuffer);
                                bytesRead += tempBuffer.length;
                                byte[] hexBytes = ArrayUtils.subarray(buffer, offset, buffer.length);
                                logger.debug("<-- Received HEX binary data: {}", hexBytes);
                                result.put(name, fieldDescription.getFieldValue(hexBytes));
                            }
                        } catch (Exception e) {
                            // in some cases may get unexpected EOF if field is out of stream...
                            if ((e instanceof EOFException) ||
                                (e instanceof RuntimeException && branchIterator.hasNext())) {
                                // End of stream, or a runtime failure such as an unknown field
                                // type or bytes too short to convert, drops this branch's partial
                                // fields when another branch remains and moves on, keeping the
                                // error for later.
                                parseException = e;
                                // partially parsed, need to clear that
                                result.clear();
                                break;
                            } else if (e instanceof IOException) {
                                // Other IOExceptions, such as a read timeout, skip only this
                                // field; parsing continues and fields already parsed are kept.
                                parseException = e;
                            } else {
                                // A runtime failure in the last branch, or any other exception,
                                // ends the reading at once.
                                throw new SensorException(e);
                            }
                        }
                    }
                }
            }

            // An error surfaces only when nothing was parsed; fields gathered despite a recorded
            // IOException are returned without it.
            if (result.isEmpty() && parseException != null) {
                throw new SensorException(parseException);
            }
            return result;
        } catch (IOException | JsonParseException e) {
            throw new SensorException(e);
        } finally {
            IOUtils.closeQuietly(socket);
        }
    }
}
