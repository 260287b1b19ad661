#!/usr/bin/env bash
# Stand-in database server for the agent's databaseQuery sensor: Debian's mariadb-server on 127.0.0.1:13306,
# with a private data folder, so no system service is touched. Needs root and the Debian package mariadb-server.
#   stubs/mariadb-standin.sh start|stop
#   jdbc:mariadb://127.0.0.1:13306/saymon   user saymon / password saymon-secret (all rights on database saymon)
# Folder: $MARIADB_STANDIN_DIR (default /tmp/saymon-mariadb).
set -euo pipefail
W=${MARIADB_STANDIN_DIR:-/tmp/saymon-mariadb}
PORT=13306

alive() { [ -f "$W/mariadbd.pid" ] && kill -0 "$(cat "$W/mariadbd.pid")" 2>/dev/null; }

case "${1:-}" in
    start)
        alive && exit 0
        mkdir -p "$W"
        if [ ! -d "$W/data/mysql" ]; then
            mariadb-install-db --no-defaults --datadir="$W/data" --user=mysql --skip-test-db \
                --auth-root-authentication-method=socket > "$W/install.log" 2>&1
        fi
        chown -R mysql:mysql "$W"
        rm -f "$W/mariadbd.sock"
        mariadbd --no-defaults --user=mysql --datadir="$W/data" --socket="$W/mariadbd.sock" --port=$PORT \
            --bind-address=127.0.0.1 --skip-name-resolve --pid-file="$W/mariadbd.pid" --log-error="$W/mariadbd.log" &
        ready() { mariadb-admin --no-defaults -S "$W/mariadbd.sock" -u root ping >/dev/null 2>&1; }
        for _ in $(seq 1 100); do ready && break; sleep 0.2; done
        ready || { echo "mariadbd did not start; see $W/mariadbd.log" >&2; tail -20 "$W/mariadbd.log" >&2; exit 1; }
        for _ in $(seq 1 50); do [ -f "$W/mariadbd.pid" ] && break; sleep 0.1; done
        mariadb --no-defaults -S "$W/mariadbd.sock" -u root <<'EOF'
CREATE DATABASE IF NOT EXISTS saymon;
CREATE USER IF NOT EXISTS 'saymon'@'%' IDENTIFIED BY 'saymon-secret';
GRANT ALL ON saymon.* TO 'saymon'@'%';
EOF
        echo "mariadb stand-in: jdbc:mariadb://127.0.0.1:$PORT/saymon, user saymon" ;;
    stop)
        if alive; then
            pid=$(cat "$W/mariadbd.pid"); kill "$pid"
            for _ in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        fi ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
