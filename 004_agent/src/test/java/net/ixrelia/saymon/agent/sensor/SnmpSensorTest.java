package net.ixrelia.saymon.agent.sensor;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * snmpGet, v2c and v3, against Debian's snmpd on udp 127.0.0.1:11161 (stubs/snmpd-standin.sh), which serves
 * sysLocation.0 = "saymon stand-in lab" and sysServices.0 = 72.
 */
class SnmpSensorTest {

    private static final String LOCATION = "1.3.6.1.2.1.1.6.0";
    private static final String SERVICES = "1.3.6.1.2.1.1.7.0";
    /**
     * The prefix stops right after the authPass key, so each test appends only a passphrase and
     * the closing brace.
     */
    private static final String V3 = "{\"host\":\"127.0.0.1\",\"port\":11161,\"snmpVersion\":\"3\",\"securityName\":\"saymon-v3\","
        + "\"authProtocol\":\"SHA\",\"privProtocol\":\"AES\",\"privPass\":\"saymon-priv-pass\",\"oid\":\"" + LOCATION + "\",\"authPass\":";
    private static AnnotationConfigApplicationContext agent;

    @BeforeAll
    static void start() throws Exception {
        agent = startAgent("agent.id=" + unique("snmp-"));
    }

    @AfterAll
    static void stop() {
        agent.close();
    }

    @Test
    void getsAndWalksWithV2cAndGetsWithV3() {
        final String v2c = "{\"host\":\"127.0.0.1\",\"port\":11161,\"snmpVersion\":\"2c\",\"community\":\"saymon-ro\",\"oid\":";
        // Two OIDs separated by a space are fetched in one task. With convertResultToNumbers the
        // numeric value comes back as a JSON number; without it, as in the walk below, it comes
        // back as the string "72".
        final JsonObject get = poll(agent, "snmpGet", v2c + "\"" + LOCATION + " " + SERVICES + "\",\"convertResultToNumbers\":true}").readings().getAsJsonObject();
        assertEquals("saymon stand-in lab", get.get(LOCATION).getAsString());
        assertEquals(72, get.get(SERVICES).getAsJsonPrimitive().getAsNumber().intValue());
        assertTrue(get.get(SERVICES).getAsJsonPrimitive().isNumber());
        // An OID ending in "." walks its subtree (the system group).
        assertEquals("72", poll(agent, "snmpGet", v2c + "\"1.3.6.1.2.1.1.\"}").readings().getAsJsonObject().get(SERVICES).getAsString());

        assertEquals("saymon stand-in lab", poll(agent, "snmpGet", V3 + "\"saymon-auth-pass\"}").readings().getAsJsonObject().get(LOCATION).getAsString());
    }

    @Test
    void aWrongPassphraseOrAnUnknownUserIsASensorError() {
        // snmpd's report of a wrong digest is not authenticated, so the request times out (about 9 s).
        assertEquals("Response PDU is null", assertThrows(SensorException.class, () -> poll(agent, "snmpGet", V3 + "\"wrong-auth-pass\"}")).getCause().getMessage());
        // An unknown user fails with a cause that carries the agent's report.
        assertEquals("Unknown user name.", assertThrows(SensorException.class, () -> poll(agent, "snmpGet",
            "{\"host\":\"127.0.0.1\",\"port\":11161,\"snmpVersion\":\"3\",\"securityName\":\"nobody\",\"oid\":\"" + LOCATION + "\"}")).getCause().getMessage());
        // A passphrase this short is rejected as an invalid payload with IllegalArgumentException,
        // not as a sensor error.
        assertThrows(IllegalArgumentException.class, () -> poll(agent, "snmpGet", V3 + "\"short\"}"));
    }
}
