/*
 * Reads SNMP values from one device for a single SnmpRequest and returns them as a map from OID
 * string to value. getReadings splits the OIDs into plain GETs and trailing-dot subtree walks. It
 * then opens a RequestCtx, which holds the UDP transport, the target and the Snmp session, and
 * sends the GETs whole or in chunks before running the walks. The session is closed at the end.
 * handleResponse checks each GET reply for errors and USM report OIDs, and unpackVariable turns
 * each value into a string or a number. The v3 setup registers USM and TSM models with the
 * process-wide SecurityModels singleton.
 */
package net.ixrelia.saymon.agent.sensor.snmp;

import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.jetbrains.annotations.Nullable;
import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.TSM;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * Performs SNMP GET/WALK requests.<br/>
 * Supports SNMP v1, v2c, v3
 */
@Slf4j
class SnmpSensor implements Sensor {

    /**
     * Request settings; read for every PDU, for the value conversion and for the debug log lines.
     */
    private final SnmpRequest payload;

    SnmpSensor(final SnmpRequest payload) {
        this.payload = payload;
    }

    @Override
    public Map<String, Object> getReadings() throws SensorException {
        if (this.payload.getOidList().isEmpty()) {
            throw new SensorException("Empty OIDs");
        }

        // TreeMap orders the readings by OID string, lexicographically, so "1.3.6.1.10" comes
        // before "1.3.6.1.2".
        final Map<String, Object> result = new TreeMap<>();
        final int chunkSize = payload.getOidListChunkSize();
        final List<String> getOIDs = payload.getOidList().stream()
                .filter(e -> !e.endsWith("."))
                .toList();

        // Example: ["1.3.6.1.2.1.1.5.0", "1.3.6.1.2.1.2.2."] gives GET ["1.3.6.1.2.1.1.5.0"] and
        // WALK ["1.3.6.1.2.1.2.2"].
        final List<String> walkOIDs = payload.getOidList().stream()
                .filter(e -> e.endsWith("."))
                .map(e -> e.substring(0, e.length() - 1)) // (x.y.z. -> x.y.z)
                .toList();

        // Declared outside the try so finally can close it. It stays null when create throws, and
        // create has then already closed its own Snmp.
        RequestCtx ctx = null;

        try {
            ctx = RequestCtx.create(payload);

            if (!getOIDs.isEmpty()) {
                // With no chunk size, all plain OIDs go in one PDU, and a failure there escapes to
                // the outer catch and fails the whole reading.
                if (chunkSize == 0) {
                    doSnmpGet(ctx, getOIDs, result);
                } else {
                    // split OIDs to chunks and request multiple times:
                    final List<List<String>> chunks = createOIDChunks(getOIDs, chunkSize);

                    for (final List<String> chunk : chunks) {
                        // A failing chunk is only logged, so the readings from the other chunks
                        // are still returned.
                        try {
                            doSnmpGet(ctx, chunk, result);
                        } catch (final Exception e) {
                            handleException(e);
                        }
                    }
                }
            }

            if (!walkOIDs.isEmpty()) {
                for (final String oid : walkOIDs) {
                   // Walks run after all GETs; a failing walk aborts the reading and discards what
                   // was collected so far.
                   doSnmpWalk(ctx, oid, result);
                }
            }
        } catch (final Exception e) {
            throw new SensorException(e);
        } finally {
            if (ctx != null) {
                try {
                    // Closing the session also releases the transport socket; a close failure is
                    // only logged, and the collected result is still returned.
                    ctx.snmp.close();
                } catch (final IOException e) {
                    handleException(e);
                }
            }
        }

        return result;
    }

    private static void handleException(final Exception e) {
        // Logs the full stack trace only when debug logging is on; otherwise it logs just the
        // message, as a warning.
        if (log.isDebugEnabled()) {
            log.error(e.getMessage(), e);
        } else {
            log.warn(e.getMessage());
        }
    }

    private void doSnmpGet(final RequestCtx ctx,
        final List<String> oidList,
        final Map<String, Object> result) throws Exception {

        // Builds the PDU kind that matches the target's SNMP version, so v3 requests get a scoped
        // PDU.
        final PDU pdu = DefaultPDUFactory.createPDU(ctx.version);

        for (final String oid : oidList) {
            pdu.add(new VariableBinding(new OID(oid)));
        }

        log.debug("SNMP GET (payload={})", payload);

        // Blocks until a reply arrives or the target's retries and timeout run out.
        final ResponseEvent<UdpAddress> response = ctx.snmp.get(pdu, ctx.target);
        result.putAll(handleResponse(response));
    }

    /**
     * Shared by every walk; TreeUtils uses it to build the request PDU for each step through a
     * subtree.
     */
    private static final DefaultPDUFactory defaultPDUFactory = new DefaultPDUFactory();

    private void doSnmpWalk(RequestCtx ctx, String oid, Map<String, Object> result) {
        TreeUtils treeUtils = new TreeUtils(ctx.snmp, defaultPDUFactory);
        List<TreeEvent> events = treeUtils.walk(ctx.target, new OID[]{new OID(oid)});

        // A null or empty event list is raised as a SensorException, which getReadings wraps and
        // rethrows.
        if (events!= null && !events.isEmpty()) {
            for (TreeEvent event : events) {
                if (event == null) {
                    continue;
                }

                // An error event is logged and skipped, so bindings from other events of the same
                // walk are still kept.
                if (event.isError()) {
                    log.error("Error: table OID [" + oid + "] " + event.getErrorMessage());
                    continue;
                }

                VariableBinding[] varBindings = event.getVariableBindings();
                if (varBindings != null) {
                    for (VariableBinding varBinding : varBindings) {
                        if (varBinding == null) {
                            continue;
                        }

                        // put overwrites a key already filled by a GET or an earlier walk with the
                        // same OID.
                        result.put(varBinding.getOid().toString(), unpackVariable(varBinding.getVariable()));
                    }
                }
            }
        } else {
            throw new SensorException("Tree events is empty");
        }
    }

    /**
     * Checks in order: no event, transport error, no reply PDU, non-zero error status, USM report
     * OID. Only a reply that passes them all is turned into readings.
     */
    private Map<String, Object> handleResponse(final ResponseEvent<UdpAddress> response) throws SensorException {
        if (response == null) {
            throw new SensorException("SNMP Agent timeout");
        }

        if (response.getError() != null) {
            throw new SensorException(response.getError().getMessage());
        }

        final PDU resp = response.getResponse();

        log.debug("SNMP GET response (payload={}, response={})", payload, resp);

        if (resp == null) {
            throw new SensorException("Response PDU is null");
        }

        final var errorStatus = resp.getErrorStatus();
        if (errorStatus != PDU.noError) {
            // The message carries the status text, the numeric status and the index of the
            // offending binding, which SNMP counts from 1.
            throw new SensorException(
                resp.getErrorStatusText()
                    + " (code: " + errorStatus
                    + ", index: " + resp.getErrorIndex()
                    + ")"
            );
        }

        // Runs before the bindings are read, so a security report is raised as an error instead of
        // being returned as a reading.
        checkSpecialOids(resp);

        final Map<String, Object> result = new HashMap<>();

        for (final VariableBinding varBinding : resp.getVariableBindings()) {
            result.put(varBinding.getOid().toString(), unpackVariable(varBinding.getVariable()));
        }

        return result;
    }

    /**
     * Split source list "[1, 2, 3, 4, 5]" to chunk "[[1, 2], [3, 4], [5]]"
     */
    private static List<List<String>> createOIDChunks(final List<String> sourceList, final int chunkSize) {
        // The full chunk is copied before chunk is cleared and reused; the last, partial chunk is
        // added as is because nothing changes it afterwards. A negative chunkSize never equals a
        // size, so every OID ends up in one chunk.
        final List<List<String>> result = new ArrayList<>();

        final Iterator<String> iter = sourceList.iterator();
        List<String> chunk = new ArrayList<>();

        while (iter.hasNext()) {
            chunk.add(iter.next());

            if (chunk.size() == chunkSize) {
                result.add(new ArrayList<>(chunk));
                chunk.clear();
            }
        }

        if (!chunk.isEmpty()) {
            result.add(chunk);
        }

        return result;
    }

    private Object unpackVariable(final Variable variable) {
        // With conversion off, every value, numbers included, is returned through toString.
        if (!payload.isConvertResultToNumbers()) {
            return variable.toString();
        }

        if (variable instanceof Integer32 intVariable) {
            return intVariable.toInt();
        } else if (variable instanceof UnsignedInteger32 unsignedVariable) {
            // UnsignedInteger32 also covers SNMP4J's Counter32, Gauge32 and TimeTicks, which
            // extend it; Long holds the full unsigned 32-bit range.
            return unsignedVariable.toLong();
        } else if (variable instanceof Counter64 counterVariable) {
            return counterVariable.toLong();
        }

        // OctetString, OID, IpAddress and exception values such as noSuchObject fall through to
        // their string form.
        return variable.toString();
    }

    /**
     * SNMP4J AbstractTarget/UdpClient wrapper.
     * Simplify request & connection initialization.
     */
    private record RequestCtx(
        int version,
        TransportMapping<? extends UdpAddress> transport,
        AbstractTarget<UdpAddress> target,
        Snmp snmp) {

        /**
         * Initialize & return connection context
         */
        private static RequestCtx create(final SnmpRequest payload) throws IOException {
            // A missing or unknown version is sent as v1.
            final int version = MoreObjects.firstNonNull(parseSnmpVersion(payload.getSnmpVersion()), SnmpConstants.version1);

            // The transport and the Snmp session are created before the target, so any failure
            // while building the target can close them in the catch below.
            final TransportMapping<UdpAddress> transport = new DefaultUdpTransportMapping();
            final Snmp snmp = new Snmp(transport);
            // Closing the Snmp instance also closes its transport's socket, on any failure below.
            try {
                final AbstractTarget<UdpAddress> target = createTarget(snmp, payload);
                target.setVersion(version);

                final String address = String.format(
                    "%s/%d",
                    MoreObjects.firstNonNull(payload.getHost(), "localhost"),
                    MoreObjects.firstNonNull(payload.getPort(), SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT));

                target.setAddress(new UdpAddress(address));
                // Each request is sent up to three times, one send and two retries, with 3000 ms
                // allowed per send.
                target.setRetries(2);
                target.setTimeout(3000);

                // Starts listening on the socket; replies can only be received once this has run.
                transport.listen();

                return new RequestCtx(version, transport, target, snmp);
            } catch (IOException | RuntimeException ex) {
                snmp.close();
                throw ex;
            }
        }

        private static AbstractTarget<UdpAddress> createTarget(
            final Snmp snmp,
            final SnmpRequest payload) {

            // Parses the version again with the same v1 default as create, so the target type
            // always matches the version set on it.
            final Integer snmpVersion = MoreObjects.firstNonNull(parseSnmpVersion(payload.getSnmpVersion()), SnmpConstants.version1);
            if (snmpVersion == SnmpConstants.version3) {
                final UserTarget<UdpAddress> target = new UserTarget<>();

                // A fresh local engine ID and USM are registered in the process-wide
                // SecurityModels singleton, which is shared by every sensor in the process.
                final OctetString localEngineId = new OctetString(MPv3.createLocalEngineID());
                final USM usm = new USM(SecurityProtocols.getInstance(), localEngineId, 0);
                SecurityModels.getInstance().addSecurityModel(usm);

                final String securityNameString = payload.getSecurityName();
                // Without a security name, the UserTarget is returned with no user and no security
                // level set.
                if (securityNameString != null) {
                    final OctetString securityName = new OctetString(securityNameString);

                    final OID authProtocol = SnmpSensor.parseAuthProtocol(payload.getAuthProtocol());
                    final OID privProtocol = SnmpSensor.parsePrivProtocol(payload.getPrivProtocol());
                    // A privacy protocol alone still gives authPriv, because only privProtocol is
                    // tested once both are known not to be null.
                    final int securityLevel = getSecurityLevel(authProtocol, privProtocol);

                    target.setSecurityLevel(securityLevel);
                    target.setSecurityName(securityName);

                    // A missing passphrase is passed to UsmUser as null.
                    final OctetString authPassphrase = Optional.ofNullable(payload.getAuthPass())
                            .map(OctetString::new)
                            .orElse(null);

                    final OctetString privPassphrase = Optional.ofNullable(payload.getPrivPass())
                            .map(OctetString::new)
                            .orElse(null);

                    final UsmUser usmUser = new UsmUser(
                            securityName,
                            authProtocol,
                            authPassphrase,
                            privProtocol,
                            privPassphrase);

                    // The user is registered on this session's USM under its security name, which
                    // the target refers to.
                    snmp.getUSM().addUser(securityName, usmUser);
                    SecurityModels.getInstance().addSecurityModel(new TSM(localEngineId, false));
                }

                return target;
            } else {
                final CommunityTarget<UdpAddress> target = new CommunityTarget<>();
                // The community defaults to "public" when none is given.
                target.setCommunity(new OctetString(MoreObjects.firstNonNull(payload.getCommunity(), "public")));

                return target;
            }
        }
    }

    @Nullable
    private static Integer parseSnmpVersion(@Nullable String versionString) {
        // The comparison is exact and case-sensitive; null or an unknown string returns null,
        // which callers turn into v1.
        if ("1".equals(versionString)) {
            return SnmpConstants.version1;
        } else if ("2c".equals(versionString)) {
            return SnmpConstants.version2c;
        } else if ("3".equals(versionString)) {
            return SnmpConstants.version3;
        }

        return null;
    }

    @Nullable
    private static OID parseAuthProtocol(@Nullable String parseAuthString) {
        // Lower-casing makes "SHA256" and "sha256" both map to AuthHMAC192SHA256; null or an
        // unknown name returns null, meaning no authentication.
        parseAuthString = parseAuthString != null ? parseAuthString.toLowerCase() : null;

        if (parseAuthString == null) {
            return null;
        } else if (parseAuthString.equals("md5")) {
            return AuthMD5.ID;
        } else if (parseAuthString.equals("sha")) {
            return AuthSHA.ID;
        } else if (parseAuthString.equals("sha224")) {
            return AuthHMAC128SHA224.ID;
        } else if (parseAuthString.equals("sha256")) {
            return AuthHMAC192SHA256.ID;
        } else if (parseAuthString.equals("sha384")) {
            return AuthHMAC256SHA384.ID;
        } else if (parseAuthString.equals("sha512")) {
            return AuthHMAC384SHA512.ID;
        }

        return null;
    }

    @Nullable
    private static OID parsePrivProtocol(@Nullable String parsePrivString) {
        // Case-insensitive like parseAuthProtocol; "aes" is an alias for AES-128, and null or an
        // unknown name returns null.
        parsePrivString = parsePrivString != null ? parsePrivString.toLowerCase() : null;

        if (parsePrivString == null) {
            return null;
        }
        else if (parsePrivString.equals("des")) {
            return PrivDES.ID;
        } else if (parsePrivString.equals("3des")) {
            return Priv3DES.ID;
        } else if (parsePrivString.equals("aes128") || parsePrivString.equals("aes")) {
            return PrivAES128.ID;
        } else if (parsePrivString.equals("aes192")) {
            return PrivAES192.ID;
        } else if (parsePrivString.equals("aes256")) {
            return PrivAES256.ID;
        }

        return null;
    }

    private static int getSecurityLevel(@Nullable OID authProtocol, @Nullable OID privProtocol) {
        // Example: auth SHA with no privacy gives authNoPriv; no auth and no privacy gives
        // noAuthNoPriv.
        if (authProtocol == null && privProtocol == null) {
            return SecurityLevel.NOAUTH_NOPRIV;
        } else if (privProtocol == null) {
            return SecurityLevel.AUTH_NOPRIV;
        } else {
            return SecurityLevel.AUTH_PRIV;
        }
    }

    private static void checkSpecialOids(final PDU resp) throws SensorException {
        // Only the first binding is checked, where an SNMPv3 report PDU carries the USM or MPD
        // counter OID that names the failure.
        final VariableBinding vb = resp.get(0);
        final OID oid = vb.getOid();

        if (SnmpConstants.usmStatsUnsupportedSecLevels.equals(oid)) {
            throw new SensorException("Unsupported Security Level.");
        } else if (SnmpConstants.usmStatsNotInTimeWindows.equals(oid)) {
            throw new SensorException("Message not within time window.");
        } else if (SnmpConstants.usmStatsUnknownUserNames.equals(oid)) {
            throw new SensorException("Unknown user name.");
        } else if (SnmpConstants.usmStatsUnknownEngineIDs.equals(oid)) {
            throw new SensorException("Unknown engine id.");
        } else if (SnmpConstants.usmStatsWrongDigests.equals(oid)) {
            throw new SensorException("Wrong digest.");
        } else if (SnmpConstants.usmStatsDecryptionErrors.equals(oid)) {
            throw new SensorException("Decryption error.");
        } else if (SnmpConstants.snmpUnknownSecurityModels.equals(oid)) {
            throw new SensorException("Unknown security model.");
        } else if (SnmpConstants.snmpInvalidMsgs.equals(oid)) {
            throw new SensorException("Invalid message.");
        } else if (SnmpConstants.snmpUnknownPDUHandlers.equals(oid)) {
            throw new SensorException("Unknown PDU handler.");
        } else if (SnmpConstants.snmpUnavailableContexts.equals(oid)) {
            throw new SensorException("Unavailable context.");
        } else if (SnmpConstants.snmpUnknownContexts.equals(oid)) {
            throw new SensorException("Unknown context.");
        }
    }
}
