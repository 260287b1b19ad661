/*
 * Listens for SNMP traps on a UDP port and forwards each v1 or v2c/v3 trap as an
 * SnmpTrapNotification through the MessagePublisher, counting the ones published. start must run
 * first: it fetches the agent id stamped on every notification, then opens the listener if the
 * configuration enables it. reconfigure replaces the settings and restarts the listener only when
 * they differ, and close shuts the listener down. Opening, stopping and reconfiguring synchronize
 * on this instance. processPdu is invoked by SNMP4J for each incoming message and touches only the
 * counter and the publisher.
 */
package net.ixrelia.saymon.agent.snmp;

import java.net.InetAddress;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.ixrelia.saymon.agent.backend.AgentIdDataSource;
import net.ixrelia.saymon.agent.backend.MessagePublisher;
import net.ixrelia.saymon.agent.backend.message.SnmpTrapNotification;
import net.ixrelia.saymon.agent.config.SnmpProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Receives trap messages
 */
public class SnmpTrapReceiver
        implements AutoCloseable, CommandResponder {

    private static final Logger logger = LoggerFactory.getLogger(SnmpTrapReceiver.class);

    /**
     * Not final because reconfigure replaces it; it is read inside the synchronized start method.
     */
    private SnmpProperties configuration;
    private final AgentIdDataSource agentIdDataSource;
    private final MessagePublisher messagePublisher;
    /**
     * Set by start and copied into every notification built in processPdu.
     */
    private String agentId;

    /**
     * Non-null exactly while a listener is open. startSnmpIfNecessary checks it so that no second
     * listener is opened, and stopSnmpIfNecessary clears it.
     */
    private Snmp snmp;

    /**
     * Counts only traps that were published without an exception. It is read without locking and
     * never reset, so it keeps growing across reconfigurations.
     */
    private final AtomicLong trapsReceived = new AtomicLong(0);

    public SnmpTrapReceiver(
            SnmpProperties configuration,
            final AgentIdDataSource agentIdDataSource,
            final MessagePublisher messagePublisher) {
        this.configuration = Objects.requireNonNull(configuration, "configuration could not be null");
        this.agentIdDataSource = Objects.requireNonNull(agentIdDataSource, "agentIdDataSource could not be null");
        this.messagePublisher = Objects.requireNonNull(messagePublisher, "messagePublisher could not be null");
    }

    /**
     * The agent id is fetched before the listener opens, so the first trap already has it.
     */
    public void start() {
        this.agentId = agentIdDataSource.agentId();
        startSnmpIfNecessary();
    }

    @Override
    public void close() {
        stopSnmpIfNecessary();
    }

    /**
     * Stops before starting so the old socket releases the port before the new one binds. Example:
     * new settings with receiveTraps false close the listener, and the start step then opens
     * nothing.
     */
    public synchronized void reconfigure(final SnmpProperties newConfiguration) {
        Objects.requireNonNull(newConfiguration, "newConfiguration could not be null");
        if (!newConfiguration.equals(this.configuration)) {
            logger.info("Reconfigure receiver.");

            this.configuration = newConfiguration;
            stopSnmpIfNecessary();
            startSnmpIfNecessary();
        }
    }

    public long trapsReceived() {
        return this.trapsReceived.get();
    }

    private synchronized void startSnmpIfNecessary() {
        // Nothing happens if traps are disabled or a listener already exists, so repeated calls
        // never open a second socket.
        if (configuration.receiveTraps()) {
            if (this.snmp == null) {
                try {
                    final MessageDispatcher messageDispatcher = new MessageDispatcherImpl();
                    // v1 and v2c are always accepted; v3 is added only when a USM user is
                    // configured.
                    messageDispatcher.addMessageProcessingModel(new MPv1());
                    messageDispatcher.addMessageProcessingModel(new MPv2c());
                    final Optional<String> usmUserProperty = configuration.usmUser();
                    if (usmUserProperty.isPresent()) {

                        final SecurityProtocols securityProtocols = SecurityProtocols.getInstance();
                        securityProtocols.addAuthenticationProtocol(new AuthMD5());
                        securityProtocols.addPrivacyProtocol(new PrivAES128());

                        // A fresh local engine ID is made at every start and shared by the USM and
                        // MPv3 so they agree on the engine identity.
                        final byte[] localEngineID = MPv3.createLocalEngineID();
                        final USM usm = new USM(securityProtocols, new OctetString(localEngineID), 0);
                        usm.setEngineDiscoveryEnabled(true);

                        // Users are added in tiers under one name: noAuthNoPriv always, authNoPriv
                        // if an auth password exists, and authPriv only if a privacy password
                        // exists too. A privacy password without an auth password is ignored.
                        final UsmUser userNoAuthNoPrivacy = new UsmUser(
                                new OctetString(usmUserProperty.get()),
                                null,
                                null,
                                null,
                                null);
                        usm.addUser(userNoAuthNoPrivacy);

                        final Optional<String> usmAuthenticationPasswordProperty = configuration.usmAuthenticationPassword();
                        if (usmAuthenticationPasswordProperty.isPresent()) {
                            final UsmUser userAuthNoPrivacy = new UsmUser(
                                    new OctetString(usmUserProperty.get()),
                                    AuthMD5.ID,
                                    new OctetString(usmAuthenticationPasswordProperty.get()),
                                    null,
                                    null);
                            usm.addUser(userAuthNoPrivacy);

                            final Optional<String> usmPrivacyPasswordProperty = configuration.usmPrivacyPassword();
                            if (usmPrivacyPasswordProperty.isPresent()) {
                                final UsmUser userAuthPrivacy = new UsmUser(
                                        new OctetString(usmUserProperty.get()),
                                        AuthMD5.ID,
                                        new OctetString(usmAuthenticationPasswordProperty.get()),
                                        PrivAES128.ID,
                                        new OctetString(usmPrivacyPasswordProperty.get()));
                                usm.addUser(userAuthPrivacy);
                            } else {
                                logger.warn("SNMPv3 USM privacy (encryption) password is not configured. " +
                                        "Receiver will support noAuthNoPriv and authNoPriv security modes only.");
                            }
                        } else {
                            logger.warn("SNMPv3 USM authentication password is not configured. " +
                                    "Receiver will support noAuthNoPriv security mode only.");
                        }

                        // SecurityModels.getInstance returns the library's process-wide registry,
                        // so this USM is registered there and not only for this dispatcher.
                        final SecurityModels securityModels = SecurityModels.getInstance();
                        securityModels.addSecurityModel(usm);

                        final MPv3 mpv3 = new MPv3(
                                localEngineID,
                                null,
                                securityProtocols,
                                securityModels,
                                CounterSupport.getInstance());
                        messageDispatcher.addMessageProcessingModel(mpv3);
                    } else {
                        logger.warn("SNMPv3 user is not configured. " +
                                "Trap receiver will not support SNMP v3 traps.");
                    }
                    // Binds to all local addresses on the configured port.
                    final TransportMapping<UdpAddress> transport =
                            new DefaultUdpTransportMapping(new UdpAddress(IpAddress.ANY_IPADDRESS, configuration.listenPort()));
                    final Snmp snmp = new Snmp(messageDispatcher, transport);
                    // The responder is registered before listen so that no incoming message
                    // arrives without a handler.
                    snmp.addCommandResponder(this);
                    snmp.listen();
                    // The field is set only after listen succeeds. Any failure leaves it null and
                    // is only logged, so a later reconfigure can try again.
                    this.snmp = snmp;

                    logger.info("SNMP trap receiver is listening on {}.", transport.getListenAddress());
                } catch (Exception ex) {
                    logger.warn("Can't start receiver.", ex);
                }
            }
        }
    }

    /**
     * The finally block nulls the field even if close throws, so the next start builds a fresh
     * listener.
     */
    private synchronized void stopSnmpIfNecessary() {
        if (snmp != null) {
            try {
                snmp.removeCommandResponder(this);
                snmp.close();

                logger.info("SNMP trap receiver stopped.");
            } catch (Exception ex) {
                logger.warn("Can't stop receiver.", ex);
            } finally {
                this.snmp = null;
            }
        }
    }

    @Override
    public void processPdu(final CommandResponderEvent trapEvent) {
        final PDU pdu = trapEvent.getPDU();
        // A message that decodes to no PDU is dropped without counting.
        if (pdu == null) {
            return;
        }

        try {
            // The peer address is cast to IpAddress, which matches the UDP-only transport opened
            // in startSnmpIfNecessary.
            final InetAddress senderAddress = ((IpAddress) trapEvent.getPeerAddress()).getInetAddress();
            final SnmpTrapNotification trapNotification;
            // V1TRAP messages supply the agent address, enterprise and trap codes from PDUv1. TRAP
            // covers both v2c and v3, and any other type, such as a get request, is dropped
            // without counting.
            if (pdu.getType() == PDU.V1TRAP) {
                logger.atDebug().addKeyValue("snmp", trapEvent).log("Received SNMP v1 trap.");
                final PDUv1 pduv1 = (PDUv1) pdu;
                trapNotification = SnmpTrapNotification.v1(
                        this.agentId,
                        senderAddress,
                        pduv1.getAgentAddress().getInetAddress(),
                        pduv1.getEnterprise(),
                        pduv1.getGenericTrap(),
                        pduv1.getSpecificTrap(),
                        pduv1.getVariableBindings());
            } else if (pdu.getType() == PDU.TRAP) {
                logger.atDebug().addKeyValue("snmp", trapEvent).log("Received SNMP v2c/v3 trap.");
                trapNotification = SnmpTrapNotification.v2c(
                        this.agentId,
                        senderAddress,
                        pdu.getVariableBindings());
            } else {
                logger.atDebug().addKeyValue("snmp", trapEvent).log("Ignore non-trap SNMP message.");
                trapNotification = null;
            }
            // The count goes up only after publish returns, so a publish failure leaves it
            // unchanged.
            if (trapNotification != null) {
                messagePublisher.publish(trapNotification);
                trapsReceived.incrementAndGet();
            }
        } catch (Exception ex) {
            // Catching here keeps one bad trap from propagating into the SNMP listener.
            logger.atWarn().addKeyValue("snmp", trapEvent).log("Failed to publish trap notification.", ex);
        }
    }
}
