/*
 * Sends bytes decoded from colon-separated hex in one UDP datagram, from a socket bound to
 * responsePort, then waits for a single reply datagram and turns it into a map of named string
 * values. parseParams JSON lists alternative branches of FieldDescription entries, tried in order
 * until one leaves any field in the map. All slices come from the one received datagram, so no
 * further network reads happen during parsing.
 */
package net.ixrelia.saymon.agent.sensor.binary;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Работа с UDP-сокетом
 */
public class BinaryProtocolUdpSensor implements Sensor {

    /**
     * Largest reply kept; receive discards the bytes of a longer datagram beyond this.
     */
    private static final int BUFFER_SIZE = 4096;
    private static final Pattern DATA_FORMAT = Pattern.compile("([0-9a-fA-F]{2})+?(:[0-9a-fA-F]{2})*"); //2f:af
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final BinaryProtocolRequest payload;
    private final Gson gson;

    BinaryProtocolUdpSensor(BinaryProtocolRequest payload, Gson gson) {
        this.payload = payload;
        this.gson = gson;
    }

    @Override
    public Map getReadings() throws SensorException {
        if (!DATA_FORMAT.matcher(payload.getData()).matches())
            throw new SensorException("Invalid input data format.");
        try {
            String host = payload.getHost();
            Integer port = payload.getPort();
            // responsePort defaults to 0 in the request, which lets the system pick a free local
            // port; a bind failure is caught as SocketException at the end.
            DatagramSocket socket = new DatagramSocket(payload.getResponsePort());
            try {
                String message = StringUtils.join(payload.getData().split(":"),""); // convert back to HEX
                byte[] binaryData = DatatypeConverter.parseHexBinary(message);
                int timeout = (int) payload.getTimeout().toMillis();
                DatagramPacket sendPacket = new DatagramPacket(binaryData, binaryData.length, InetAddress.getByName(host), port);
                // Bounds the receive below; no reply within the timeout raises
                // SocketTimeoutException, reported as SensorException.
                socket.setSoTimeout(timeout);
                socket.send(sendPacket);
                logger.debug("--> Sending data: {}, to UDP:{}:{}", message, host, port);

                byte[] receiveData = new byte[BUFFER_SIZE];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                socket.receive(receivePacket);
                logger.debug("<-- Received binary data, length={}, from=UDP:{}:{}", receivePacket.getLength(), host, port);

                Type listType = new TypeToken<LinkedList<ArrayList<FieldDescription>>>(){}.getType();

                //Get the Java object from the JSON string
                List<List<FieldDescription>> branchList = Optional.ofNullable((List<List<FieldDescription>>)gson.fromJson(payload.getParseParams(), listType)).orElse(Collections.emptyList());

                // Copies only the bytes actually received, so tempBuff.length is the datagram
                // length and not the 4096-byte buffer size.
                byte[] tempBuff = new byte[receivePacket.getLength()];
                System.arraycopy( receivePacket.getData(), receivePacket.getOffset(), tempBuff, 0, receivePacket.getLength() );

                Map<String, String> result = new LinkedHashMap<>();
                Exception parseException = null;
                // Without parse rules the whole datagram is returned under response, e.g. bytes
                // 0x2F 0xAF as 2F:AF.
                if (branchList.isEmpty()) {
                    // special case: return response any way
                    String responseString = DatatypeConverter.printHexBinary(tempBuff);
                    result.put("response", FieldDescription.HEX_FORMAT.matcher(responseString).replaceAll("$0:"));
                } else {
                    for (Iterator<List<FieldDescription>> branchIterator = branchList.iterator(); result.isEmpty() && branchIterator.hasNext(); ) {
                        List<FieldDescription> fieldDescriptions = branchIterator.next();
                        for(FieldDescription fieldDescription : fieldDescriptions) {
                            // A repeated field name within a branch keeps its first value.
                            if (result.containsKey(fieldDescription.getFieldName()))
                                continue;
                            try {
                                Integer length = fieldDescription.getLength();
                                int offset = fieldDescription.getOffset();
                                String name = fieldDescription.getFieldName();
                                // A null or zero length takes the rest of the datagram from
                                // offset; subarray clamps, so an offset past the end yields an
                                // empty slice rather than an exception.
                                if (length != null && length != 0) {
                                    byte[] hexBytes = ArrayUtils.subarray(tempBuff, offset, offset + length);
                                    result.put(name, fieldDescription.getFieldValue(hexBytes));
                                } else {
                                    // take all remaining if the length haven't been provided
                                    byte[] hexBytes = ArrayUtils.subarray(tempBuff, offset, tempBuff.length);
                                    result.put(name, fieldDescription.getFieldValue(hexBytes));
                                }
                            } catch (Exception e) {
                                // Any failure while another branch remains drops this branch's
                                // partial fields and tries the next, keeping the error; on the
                                // last branch it ends the reading at once.
                                if (branchIterator.hasNext()) {
                                    parseException = e;
                                    // partially parsed, need to clear that
                                    result.clear();
                                    break;
                                } else {
                                    throw new SensorException(e);
                                }
                            }
                        }
                    }
                }

                // Thrown only when a failed branch was followed by branches that parsed nothing,
                // such as an empty field list.
                if (result.isEmpty() && parseException != null) {
                    throw new SensorException(parseException);
                }

                return result;
            } catch (IOException | JsonParseException e) {
                // Send and receive failures, timeouts and malformed parseParams JSON become
                // SensorException.
                throw new SensorException(e);
            } finally {
                // Runs on every path once the socket is bound, freeing responsePort.
                socket.close();
            }
        } catch (SocketException e) {
            throw new SensorException(e);
        }
    }
}
