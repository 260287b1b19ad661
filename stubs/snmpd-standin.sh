#!/usr/bin/env bash
# Stand-in SNMP agent for the agent's snmpGet sensor: Debian's snmpd on udp 127.0.0.1:11161, with a private
# configuration and state folder (no system files read or written). Needs root and the Debian package snmpd.
#   stubs/snmpd-standin.sh start|stop
#   v2c: community saymon-ro
#   v3:  user saymon-v3, SHA / saymon-auth-pass, AES / saymon-priv-pass (authPriv)
#   Served values: sysLocation.0 (1.3.6.1.2.1.1.6.0) = "saymon stand-in lab", sysServices.0 (1.3.6.1.2.1.1.7.0) = 72
# Folder: $SNMPD_STANDIN_DIR (default /tmp/saymon-snmpd).
set -euo pipefail
W=${SNMPD_STANDIN_DIR:-/tmp/saymon-snmpd}
PORT=11161

alive() { [ -f "$W/snmpd.pid" ] && kill -0 "$(cat "$W/snmpd.pid")" 2>/dev/null; }

case "${1:-}" in
    start)
        alive && exit 0
        mkdir -p "$W/state"
        cat > "$W/snmpd.conf" <<EOF
agentAddress udp:127.0.0.1:$PORT
rocommunity saymon-ro 127.0.0.1
createUser saymon-v3 SHA saymon-auth-pass AES saymon-priv-pass
rouser saymon-v3 priv
sysLocation saymon stand-in lab
sysContact saymon@localhost
sysServices 72
dontLogTCPWrappersConnects yes
EOF
        # -C: read no other configuration; SNMP_PERSISTENT_DIR keeps the engine id and users here.
        SNMP_PERSISTENT_DIR="$W/state" snmpd -f -C -c "$W/snmpd.conf" -Lf "$W/snmpd.log" -p "$W/snmpd.pid" &
        for _ in $(seq 1 50); do
            snmpget -v2c -c saymon-ro -t 0.2 -r 0 127.0.0.1:$PORT 1.3.6.1.2.1.1.7.0 >/dev/null 2>&1 && break; sleep 0.2
        done
        snmpget -v2c -c saymon-ro -t 1 127.0.0.1:$PORT 1.3.6.1.2.1.1.7.0 >/dev/null \
            || { echo "snmpd did not answer; see $W/snmpd.log" >&2; exit 1; }
        echo "snmpd stand-in: udp 127.0.0.1:$PORT, community saymon-ro, v3 user saymon-v3" ;;
    stop)
        if alive; then
            pid=$(cat "$W/snmpd.pid"); kill "$pid"
            for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        fi ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
