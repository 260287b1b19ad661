/*
 * Starts an agent with its trap receiver on a free UDP port and with USM credentials. It sends a
 * v3 trap with the wrong password, then v1, v2c and v3 traps, each marked with its own text. It
 * checks that exactly the three good ones are published, in that order, keyed by the sender's
 * address and carrying the agent id. Then config-change moves the receiver to a second port, and a
 * v2c trap is retried there until it arrives. The trap helper builds a fresh SNMP4J stack for
 * every send, so no sender state carries over between traps.
 */
package net.ixrelia.saymon.agent;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.List;

import net.ixrelia.saymon.agent.snmp.log.Slf4JLogFactory;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.log.LogFactory;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** v1, v2c and v3 traps come back as SnmpTrapNotification keyed by sender; a wrong USM password is dropped; config-change moves the receiver. */
class SnmpTrapTest {
    /**
     * These are the USM user and passwords the receiver is configured with. The trap helper always
     * sends user and priv; it sends auth only when the caller passes it.
     */
    private static final String user = "trapuser1", auth = "authpass1", priv = "privpass1";

    @Test
    void trapsArePublishedAndConfigChangeMovesTheReceiver() throws Exception {
        // mark tags every trap of this run, so the reads ignore traps from other runs.
        final String id = unique("traps-"), traps = unique("TRAPS_"), polls = unique("POLLS_"), mark = unique("m");
        final int port = freePort(), newPort = freePort();
        try (var agent = startAgent("agent.id=" + id, "agent.topics.snmp-traps=" + traps, "agent.topics.tasks-poll=" + polls,
                "agent.snmpTrapEnabled=true", "agent.snmpTrapListenPort=" + port, "agent.snmpTrapUsmUser=" + user,
                "agent.snmpTrapUsmAuthenticationPassword=" + auth, "agent.snmpTrapUsmPrivacyPassword=" + priv)) {
            // By the time the agent has started, it has installed its own SNMP4J log factory.
            assertInstanceOf(Slf4JLogFactory.class, LogFactory.getLogFactory());
            // The wrong password goes first: had it been taken, it would be published before the others.
            trap(port, SnmpConstants.version3, "wrongpass1", mark + "-bad");
            trap(port, SnmpConstants.version1, auth, mark + "-v1");
            trap(port, SnmpConstants.version2c, auth, mark + "-v2c");
            trap(port, SnmpConstants.version3, auth, mark + "-v3");
            // The reads return whole records, so the loop below can check each key against the
            // sender's address.
            final List<ConsumerRecord<String, String>> got = readRecords(traps, v -> v.contains(mark), 3, Duration.ofSeconds(20));
            assertEquals(3, got.size(), got.toString());
            for (int i = 0; i < 3; i++) {
                assertTrue(got.get(i).value().contains(mark + List.of("-v1", "-v2c", "-v3").get(i)) && got.get(i).value().contains("\"agentId\":\"" + id + "\""), got.get(i).value());
                assertEquals("127.0.0.1", got.get(i).key());
            }
            // Only the v1 trap carries an enterprise OID, which the trap helper sets on its PDUv1.
            assertTrue(got.get(0).value().contains("\"enterpriseOid\":\"1.3.6.1.4.1.99999\""));

            assertEquals(1, read(polls, v -> v.contains(id), 1, Duration.ofSeconds(20)).size());
            send("AGENT_EVENTS_" + id, "{\"type\":\"config-change\",\"body\":{\"agent.snmpTrapEnabled\":\"true\",\"agent.snmpTrapListenPort\":" + newPort + "}}");
            List<String> moved = List.of();
            // The receiver moves in the background. Each of up to ten rounds sends one trap and
            // reads for two seconds, about 20 seconds in all.
            for (int i = 0; i < 10 && moved.isEmpty(); i++) {
                trap(newPort, SnmpConstants.version2c, auth, mark + "-moved");
                moved = read(traps, v -> v.contains(mark + "-moved"), 1, Duration.ofSeconds(2));
            }
            assertEquals(1, moved.size());
        }
    }

    /**
     * Binding port 0 lets the system pick an unused UDP port, which is then released for the
     * agent. Nothing holds the port in between.
     */
    private static int freePort() throws Exception {
        try (var socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sends one trap from 127.0.0.1 with a binding holding {@code text}; v3 as user/authPriv (MD5, AES128). */
    private static void trap(int port, int version, String authPassword, String text) throws Exception {
        final var address = new UdpAddress("127.0.0.1/" + port);
        // An own dispatcher: SNMP4J's default one would use the receiver's USM, shared in this JVM.
        final var dispatcher = new MessageDispatcherImpl();
        final Target<UdpAddress> target;
        final PDU pdu;
        if (version == SnmpConstants.version3) {
            // Each v3 sender gets a local engine ID built from its text, so the bad v3 trap and
            // the good one come from different engines.
            final var usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID(new OctetString(text))), 0);
            usm.addUser(new UsmUser(new OctetString(user), AuthMD5.ID, new OctetString(authPassword), PrivAES128.ID, new OctetString(priv)));
            dispatcher.addMessageProcessingModel(new MPv3(usm));
            // The empty byte array leaves the target's authoritative engine ID unset.
            target = new UserTarget<>(address, new OctetString(user), new byte[0], SecurityLevel.AUTH_PRIV);
            pdu = new ScopedPDU();
        } else if (version == SnmpConstants.version1) {
            dispatcher.addMessageProcessingModel(new MPv1());
            target = new CommunityTarget<>(address, new OctetString("public"));
            pdu = new PDUv1();
            ((PDUv1) pdu).setEnterprise(new OID("1.3.6.1.4.1.99999"));
            ((PDUv1) pdu).setAgentAddress(new IpAddress("127.0.0.1"));
        } else {
            dispatcher.addMessageProcessingModel(new MPv2c());
            target = new CommunityTarget<>(address, new OctetString("public"));
            pdu = new PDU();
        }
        target.setVersion(version);
        // v1 has its own trap PDU type; v2c and v3 both use TRAP.
        pdu.setType(version == SnmpConstants.version1 ? PDU.V1TRAP : PDU.TRAP);
        pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.99999.1"), new OctetString(text)));
        try (var snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")))) {
            snmp.send(pdu, target);
        }
    }
}
