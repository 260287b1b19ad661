/*
 * Connects to an FTP or FTPS server, logs in, optionally changes into a base directory and lists
 * it, then folds the entries that pass an optional wildcard mask into one reading of count, size
 * and timestamp extremes. getReadings drives the whole session on one client in a fixed order:
 * connect, passive mode, login, data-channel protection for FTPS, directory change, listing,
 * logout and disconnect. Directory sizes come from a recursive walk on the same client. I/O and
 * date-parse failures surface as SensorException, and a finally block closes a connection left
 * open by an error.
 */
package net.ixrelia.saymon.agent.sensor.ftp;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FTPSensor implements Sensor {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final FTPRequest payload;

    /**
     * Zero-width lookahead before every character that has meaning in a Java regex except * and ?,
     * so replacing each match with a backslash escapes that character; for the mask "a?.txt" the
     * result is "a?\.txt".
     */
    private static final Pattern ESCAPE_PATTERN = Pattern.compile("(?=[]\\[+&|!(){}^\"~.:\\\\-])"); // escape reserved chars
    private static final Pattern ASTERISK_PATTERN = Pattern.compile("\\*");
    private static final Pattern QUESTION_MARK_PATTERN = Pattern.compile("\\?");

    FTPSensor(FTPRequest payload) {
        this.payload = payload;
    }

    @Override
    public BaseSensorReading getReadings() throws SensorException {
        // The false argument selects explicit TLS on the normal control port rather than implicit
        // TLS.
        final FTPClient ftpClient = (payload.getSecureConnection()) ? new FTPSClient(false) : new FTPClient();
        final String host = payload.getHost();
        final int port = payload.getPort();
        final Integer timeout = payload.getTimeout();
        ftpClient.setControlEncoding(Charset.defaultCharset().name());
        try {
            logger.debug("Connecting to FTP server {}:{}", host, port);
            if (timeout != null) {
                ftpClient.setConnectTimeout(timeout);
            }
            ftpClient.connect(host, port);
            logger.debug("Connected to FTP server {}:{}", host, port);
            // Passive mode makes the client open the data connections that carry the listings.
            ftpClient.enterLocalPassiveMode();
            if (!ftpClient.login(payload.getLogin(), payload.getPassword())) {
                throw new SensorException("Authentication failed.");
            }
            logger.debug("Authenticated with FTP server {}:{}", host, port);
            if (ftpClient instanceof FTPSClient ftpsClient) {
                // Protect the data channel too (RFC 4217), so listings are encrypted like the control channel.
                ftpsClient.execPBSZ(0);
                ftpsClient.execPROT("P");
            }
            final String baseDir = payload.getBaseDir();
            if (baseDir != null) {
                if (!ftpClient.changeWorkingDirectory(baseDir)) {
                    throw new SensorException("Failed to change working directory.");
                }
                logger.debug("Changed working directory on FTP server {}:{} to {}", host, port, baseDir);
            }
            // The extremes start at opposite bounds so the first counted entry replaces both the
            // minimum and the maximum; one file of 10 bytes sets maxSize and minSize to 10.
            FTPSensorFactory.FtpSensorReading sensorReading = new FTPSensorFactory.FtpSensorReading();
            sensorReading.count = 0;
            sensorReading.totalSize = 0L;
            sensorReading.maxSize = 0L;
            sensorReading.minSize = Long.MAX_VALUE;
            sensorReading.lastModified = 0L;
            sensorReading.firstModified = Long.MAX_VALUE;
            // Lists the current working directory, which is baseDir when one was given.
            FTPFile[] ftpFiles = ftpClient.listFiles();
            List<String> content = new ArrayList<>(ftpFiles.length);
            logger.debug("<= Received file information for {} files from FTP server {}:{}", ftpFiles.length, host, port);
            for (FTPFile file : ftpFiles) {
                final String fileName = file.getName();
                final String fileMask = payload.getFileMask();
                if (fileMask != null) {
                    // Turns the shell-style mask into a regex: reserved characters are escaped,
                    // then * becomes .* and ? becomes a single any-character. "a?.txt" ends as
                    // "a.\.txt", which matches "ab.txt" but not "abc.txt", because matches needs
                    // the whole name to fit. The mask is rebuilt for every entry.
                    String escapedMask = ESCAPE_PATTERN.matcher(fileMask).replaceAll("\\\\");
                    escapedMask = ASTERISK_PATTERN.matcher(escapedMask).replaceAll(".*");
                    escapedMask = QUESTION_MARK_PATTERN.matcher(escapedMask).replaceAll(".");

                    if (!fileName.matches(escapedMask)) {
                        continue;
                    }
                }
                long fileSize = file.getSize();
                // Absolute path of the entry, used both for the recursive size walk and for the
                // MDTM query.
                final String filePath = ftpClient.printWorkingDirectory() + "/" + fileName;
                if (file.isDirectory() && payload.getCalculateDirSize()) {
                    // The directory entry's own listed size is passed in as the starting total.
                    fileSize = calculateDirectorySize(filePath, file.getSize(), ftpClient);
                    if (!ftpClient.changeWorkingDirectory(ftpClient.printWorkingDirectory())) {
                        throw new SensorException("Failed to change working directory.");
                    }
                }
                // The MDTM reply is a 14-digit UTC time with second precision; when the server
                // returns none, the timestamp from the listing line is used instead.
                String modificationTime = ftpClient.getModificationTime(filePath);
                long fileTs;
                if (modificationTime != null) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // MDTM times are UTC (RFC 3659)
                    // getTime gives epoch milliseconds, so the timestamps stored in the reading
                    // are in that unit.
                    fileTs = simpleDateFormat.parse(modificationTime).getTime();
                } else {
                    fileTs = file.getTimestamp().getTimeInMillis();
                }
                sensorReading.count++;
                sensorReading.totalSize += fileSize;
                if (payload.getListContentNames()) {
                    content.add(file.getName());
                }
                if (fileSize > sensorReading.maxSize) {
                    sensorReading.maxSize = fileSize;
                }
                if (fileSize < sensorReading.minSize) {
                    sensorReading.minSize = fileSize;
                }
                if (fileTs > sensorReading.lastModified) {
                    sensorReading.lastModified = fileTs;
                }
                if (fileTs < sensorReading.firstModified) {
                    sensorReading.firstModified = fileTs;
                }
            }
            // The names list is attached only when requested, so content stays null otherwise.
            if (payload.getListContentNames()) {
                sensorReading.content = new HashMap<>();
                sensorReading.content.put("names", content);
            }
            ftpClient.logout();
            ftpClient.disconnect();
            // With no counted entries the minimum fields would still hold Long.MAX_VALUE, so a
            // fresh reading with every field null is returned instead.
            if (sensorReading.count != 0) {
                return sensorReading;
            }
            return new FTPSensorFactory.FtpSensorReading();
        } catch (IOException | ParseException e) {
            throw new SensorException(e);
        } finally {
            // On success, logout and disconnect have already run and this is skipped; after a
            // failure it closes the socket, and any error raised here is wrapped in the same way.
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    throw new SensorException(e);
                }
            }
            logger.debug("Connection with FTP server {}:{} successfully closed", host, port);
        }
    }

    /**
     * Adds initialSize to the sizes of all regular files under dirPath, descending into each
     * subdirectory with its own listed size as the start. An initial size of 4 with files of 100
     * and 50 and an empty subdirectory listed as 4 gives 158. Entries that are neither files nor
     * directories, such as links, add nothing.
     */
    private static long calculateDirectorySize(String dirPath, long initialSize, FTPClient ftpClient) throws SensorException {
        try {
            long totalSize = initialSize;
            for (FTPFile file : ftpClient.listFiles(dirPath)) {
                if (file.isFile()) {
                    totalSize += file.getSize();
                } else if (file.isDirectory()) {
                    totalSize += calculateDirectorySize(dirPath + "/" + file.getName(), file.getSize(), ftpClient);
                }
            }
            return totalSize;
        } catch (IOException e) {
            throw new SensorException(e);
        }
    }
}
