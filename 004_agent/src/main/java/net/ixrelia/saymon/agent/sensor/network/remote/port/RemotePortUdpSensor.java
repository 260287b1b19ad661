/*
 * Probes a UDP port by connecting a datagram socket to the requested host and sending the
 * request's test bytes, or a fixed four-byte probe when there are none. It then waits up to the
 * timeout for a single reply. UDP has no handshake, so a completed send counts as success, and a
 * missing reply only leaves responseText null. Failures while resolving, sending or receiving mark
 * the reading unsuccessful with the root cause message. A failure to open the socket is raised as
 * a SensorException.
 */
package net.ixrelia.saymon.agent.sensor.network.remote.port;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RemotePortUdpSensor implements Sensor {

    private static final int READ_BUFFER_SIZE = 4096;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final RemoteNetworkPortRequest payload;

    RemotePortUdpSensor(final RemoteNetworkPortRequest payload) {
        this.payload = payload;
    }

    @Override
    public BaseSensorReading getReadings() throws SensorException {
        final RemoteNetworkPortSensorFactory.RemotePortSensorReading reading =
                new RemoteNetworkPortSensorFactory.RemotePortSensorReading();

        final String host = payload.getRemoteHost();
        final Integer port = payload.getRemotePort();

        try {
            // Opening the socket can throw SocketException, which reaches the outer catch rather
            // than being recorded in the reading.
            final DatagramSocket socket = new DatagramSocket();
            try {
                // Set before any receive, so the wait below ends after the timeout, e.g. 30000 ms
                // for the default 30 seconds.
                socket.setSoTimeout((int) payload.getTimeout().toMillis());
                // A failed name lookup throws UnknownHostException, an IOException, which is
                // recorded as a failed test.
                socket.connect(InetAddress.getByName(host), port);

                byte[] testData = payload.getTestData();

                if (testData == null) {
                    testData = "TEST".getBytes();
                }

                logger.debug("--> Sending test data to UDP:{}:{}", host, port);

                socket.send(new DatagramPacket(testData, testData.length));

                // Set right after the send; an IOException other than a timeout during receive
                // still resets it to false in the catch below.
                reading.success = true;

                try {
                    final byte[] receiveBuf = new byte[READ_BUFFER_SIZE];
                    final DatagramPacket receivePacket = new DatagramPacket(receiveBuf, receiveBuf.length);

                    socket.receive(receivePacket);

                    // The packet was built on receiveBuf with offset 0, so the range is [0,
                    // length); e.g. a 5-byte reply copies receiveBuf[0..5).
                    reading.responseText = new String(Arrays.copyOfRange(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength()));

                    logger.debug("<-- Received response from UDP:{}:{}: \"{}\"", host, port, reading.responseText);
                } catch (SocketTimeoutException ignored) {
                    // so be it
                }
            } catch (IOException e) {
                reading.success = false;
                reading.errorMessage = ExceptionUtils.getRootCauseMessage(e);
                logger.warn("Unsuccessful test for UDP:{}:{}: {}", host, port, reading.errorMessage);
            } finally {
                socket.close();
            }
        } catch (final SocketException e) {
            throw new SensorException(e);
        }

        return reading;
    }

}
