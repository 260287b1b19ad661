package net.ixrelia.saymon.agent.syslog;

import java.util.Map;
import java.util.Optional;

public class SyslogServerProperties {

    private static final String prefix = "agent.syslog.server.";

    private final boolean enabled;
    private final int port;
    private final String protocol;
    private final String address;

    private final String sinkTopic;

    public SyslogServerProperties(Map<String, String> source) {
        // parseBoolean accepts only "true" in any case; every other value, such as "yes", means
        // disabled.
        this.enabled = opt(source, "enabled").map(Boolean::parseBoolean).orElse(false);
        this.port = opt(source, "port").map(Integer::parseInt).orElse(514);
        // Upper-cased so "udp" and "UDP" give the same value; the server bean lowers it again
        // before use.
        this.protocol = opt(source,"protocol").map(String::toUpperCase).orElse("UDP");
        this.address = opt(source, "address").orElse("0.0.0.0");

        this.sinkTopic = opt(source, "sink-topic")
                .orElse("AGENT_SYSLOG");
    }

    private static Optional<String> opt(Map<String, String> source, String name) {
        // Only a missing key or a null value selects the default; an empty string is passed on as
        // given.
        return Optional.ofNullable(source.get(prefix.concat(name)));
    }

    public boolean enabled() {
        return enabled;
    }

    public int port() {
        return port;
    }

    public String protocol() {
        return protocol;
    }

    public String address() {
        return address;
    }

    public String sinkTopic() {
        return sinkTopic;
    }
}
