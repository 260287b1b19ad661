/*
 * Probes a TCP port by connecting to the requested host within the request's timeout. If test
 * bytes are given, it then sends them and reads one reply of at most 4096 bytes. A connect, write
 * or read failure is recorded in the reading as success false with the root cause message. A
 * failure to close the socket is raised as a SensorException. Without test bytes, a completed
 * connect alone counts as success.
 */
package net.ixrelia.saymon.agent.sensor.network.remote.port;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RemotePortTcpSensor implements Sensor {

    private static final int READ_BUFFER_SIZE = 4096;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final RemoteNetworkPortRequest payload;

    RemotePortTcpSensor(final RemoteNetworkPortRequest payload) {
        this.payload = payload;
    }

    @Override
    public BaseSensorReading getReadings() throws SensorException {
        final RemoteNetworkPortSensorFactory.RemotePortSensorReading reading =
                new RemoteNetworkPortSensorFactory.RemotePortSensorReading();

        final String host = payload.getRemoteHost();
        final Integer port = payload.getRemotePort();

        try {
            // The socket is created outside the inner try so the finally block can close it on
            // every path; an IOException from that close reaches the outer catch.
            final Socket socket = new Socket();
            try {
                // The timeout as int milliseconds, e.g. the default 30 seconds gives 30000; the
                // same value bounds the connect and, through setSoTimeout, the read.
                final int timeoutMillis = (int) payload.getTimeout().toMillis();

                logger.trace("--> Trying to connect to TCP:{}:{}", host, port);

                socket.connect(new InetSocketAddress(host, port), timeoutMillis);

                logger.trace("<-- Successfully connected to TCP:{}:{}", host, port);

                socket.setSoTimeout(timeoutMillis);

                final byte[] testData = payload.getTestData();

                if (testData != null) {
                    try (final OutputStream os = socket.getOutputStream()) {
                        // Closing either of these socket streams also closes the socket itself.
                        try (final InputStream is = socket.getInputStream()) {

                            logger.debug("--> Sending test data to TCP:{}:{}", host, port);

                            os.write(testData);

                            final byte[] buf = new byte[READ_BUFFER_SIZE];
                            int nRead;

                            // A single read keeps only the bytes that arrive in this call; a peer
                            // that sends nothing before the timeout raises SocketTimeoutException,
                            // which the catch below records as a failure.
                            nRead = is.read(buf);

                            // read returns -1 at end of stream, so a peer that closes without
                            // replying leaves responseText null but still counts as success; e.g.
                            // nRead 12 copies buf[0..12) and decodes it with the platform default
                            // charset.
                            if (nRead > 0) {
                                reading.responseText = new String(Arrays.copyOfRange(buf, 0, nRead));

                                logger.debug("<-- Received response from TCP:{}:{}: \"{}\"", host, port, reading.responseText);
                            }
                        }
                    }
                }

                reading.success = true;
            } catch (final IOException e) {
                reading.success = false;
                reading.errorMessage = ExceptionUtils.getRootCauseMessage(e);
                logger.warn("Unsuccessful test for TCP:{}:{}: {}", host, port, reading.errorMessage);
            } finally {
                socket.close();
            }
        } catch (final IOException e) {
            throw new SensorException(e);
        }

        return reading;
    }

}
