/*
 * Lists the sensor task kinds, each with a default scheduling period and a parser for its payload.
 * Names travel in lower camel case: fromString turns "snmpGet" into SNMP_GET and toString turns it
 * back, a round trip that holds for every constant. AGENT_WATCHDOG, RAM, CPU and NETWORK_STAT keep
 * the base payloadFromDto and so get a null payload. getSchedulingPeriod is abstract, so every
 * constant must state its own default.
 */
package net.ixrelia.saymon.agent.task;

import com.google.common.base.CaseFormat;

import java.time.Duration;

import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.sensor.binary.BinaryProtocolRequest;
import net.ixrelia.saymon.agent.sensor.config.ConfigurationRequest;
import net.ixrelia.saymon.agent.sensor.database.DatabaseQueryRequest;
import net.ixrelia.saymon.agent.sensor.exec.ExecLocalRequest;
import net.ixrelia.saymon.agent.sensor.exec.PingRequest;
import net.ixrelia.saymon.agent.sensor.exec.SSHRequest;
import net.ixrelia.saymon.agent.sensor.exec.WMIRequest;
import net.ixrelia.saymon.agent.sensor.exec.WinRMRequest;
import net.ixrelia.saymon.agent.sensor.filesystem.FileSystemTreeRequest;
import net.ixrelia.saymon.agent.sensor.filesystem.MountedFileSystemRequest;
import net.ixrelia.saymon.agent.sensor.ftp.FTPRequest;
import net.ixrelia.saymon.agent.sensor.http.CertificateCheckRequest;
import net.ixrelia.saymon.agent.sensor.http.HttpSensorRequest;
import net.ixrelia.saymon.agent.sensor.jmx.JMXRequest;
import net.ixrelia.saymon.agent.sensor.network.local.port.LocalNetworkPortRequest;
import net.ixrelia.saymon.agent.sensor.network.remote.port.RemoteNetworkPortRequest;
import net.ixrelia.saymon.agent.sensor.process.ProcessInfoRequest;
import net.ixrelia.saymon.agent.sensor.snmp.SnmpRequest;

import org.jetbrains.annotations.Nullable;

public enum SensorTaskType {
    /**
     * No payload; runs every minute unless the notification gives a period.
     */
    AGENT_WATCHDOG{
        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    /**
     * Parses its payload as a MountedFileSystemRequest; default period 30 seconds.
     */
    HDD {
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new MountedFileSystemRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofSeconds(30);
        }
    },
    /**
     * No payload; default period one minute.
     */
    RAM{
        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    /**
     * No payload; default period 30 seconds.
     */
    CPU{
        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofSeconds(30);
        }
    },
    /**
     * No payload; 15 seconds, the shortest default of all types.
     */
    NETWORK_STAT{

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofSeconds(15);
        }
    },
    /**
     * Parses a ProcessInfoRequest; default period 30 seconds.
     */
    PROCESS_INFO{
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new ProcessInfoRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofSeconds(30);
        }
    },
    /**
     * Parses a LocalNetworkPortRequest; default period 30 seconds.
     */
    LOCAL_NETWORK_PORT{

        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new LocalNetworkPortRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofSeconds(30);
        }
    },
    /**
     * Parses a RemoteNetworkPortRequest; default period one minute.
     */
    REMOTE_NETWORK_PORT{
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new RemoteNetworkPortRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    /**
     * Parses a PingRequest; default period one minute.
     */
    PING {
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new PingRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    /**
     * Wire name "exec"; parses an ExecLocalRequest; default period one minute.
     */
    EXEC{
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new ExecLocalRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    /**
     * Parses a DatabaseQueryRequest; default period one minute.
     */
    DATABASE_QUERY{

        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new DatabaseQueryRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    /**
     * Wire name "snmpGet"; parses an SnmpRequest; default period one minute.
     */
    SNMP_GET{

        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new SnmpRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    /**
     * Wire name "httpRequest"; parses an HttpSensorRequest; default period one minute.
     */
    HTTP_REQUEST{
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new HttpSensorRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    /**
     * Wire name "configFile"; parses a ConfigurationRequest; default period one minute.
     */
    CONFIG_FILE{
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new ConfigurationRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    /**
     * Parses a JMXRequest; default period 30 seconds.
     */
    JMX{
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new JMXRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofSeconds(30);
        }
    },
    /**
     * Parses an FTPRequest; default period one minute.
     */
    FTP{
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new FTPRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    /**
     * Wire name "binaryProtocol"; parses a BinaryProtocolRequest; default period one minute.
     */
    BINARY_PROTOCOL {
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new BinaryProtocolRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    /**
     * Parses a WMIRequest; default period 30 seconds.
     */
    WMI {
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new WMIRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofSeconds(30);
        }
    },
    /**
     * Wire name "winrm", since the constant has no underscore; parses a WinRMRequest; default
     * period one minute.
     */
    WINRM {
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new WinRMRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    /**
     * Parses an SSHRequest; default period one minute.
     */
    SSH {
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new SSHRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
     /**
      * Wire name "fileSystemTree"; parses a FileSystemTreeRequest; default period one minute.
      */
     FILE_SYSTEM_TREE{
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new FileSystemTreeRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    /**
     * Wire name "sslCheck"; parses a CertificateCheckRequest; default period one minute.
     */
    SSL_CHECK {
        @Override
        public SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
            return new CertificateCheckRequest(dto);
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    ;

    /**
     * Default for types without parameters; SensorTask then carries a null payload, and validate()
     * skips checking it.
     */
    public @Nullable SensorRequest payloadFromDto(AgentTaskPayloadDto dto) {
           return null;
    }

    /**
     * Converts lower camel to the constant name, e.g. "localNetworkPort" becomes
     * LOCAL_NETWORK_PORT; valueOf throws IllegalArgumentException for names that match no
     * constant.
     */
    public static SensorTaskType fromString(String s) {
           return SensorTaskType.valueOf(CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, s));
    }

    public abstract Duration getSchedulingPeriod();

    /**
     * Gives the wire form, e.g. REMOTE_NETWORK_PORT becomes "remoteNetworkPort", so string
     * concatenation and logs show the camel-case name.
     */
    public String toString() {
           return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, name());
    }
}
