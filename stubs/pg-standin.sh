#!/usr/bin/env bash
# Stand-in for the database server of the JDBC driver: a local PostgreSQL (Debian's package)
# on 127.0.0.1:5432, with the role and database of stubs/vertica-standin.sql.
#   pg-standin.sh install   apt-get install postgresql (as root), once per machine
#   pg-standin.sh start     ensure a cluster is running and apply the SQL (idempotent, no install)
#   pg-standin.sh stop      stop the cluster
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
cluster() { pg_lsclusters -h 2>/dev/null | awk 'NR==1 {print $1, $2}'; }
case "${1:-start}" in
  install)
    command -v pg_ctlcluster >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null; } ;;
  start)
    command -v pg_ctlcluster >/dev/null || { echo "postgresql is not installed: run $0 install" >&2; exit 1; }
    if [ -z "$(cluster)" ]; then
      pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main >/dev/null
    fi
    read -r ver name <<<"$(cluster)"
    pg_ctlcluster "$ver" "$name" status >/dev/null 2>&1 || pg_ctlcluster "$ver" "$name" start
    for _ in $(seq 1 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
    runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 -d postgres <"$here/vertica-standin.sql"
    echo "stand-in database server: 127.0.0.1:5432, database vmart, user dbadmin" ;;
  stop)
    read -r ver name <<<"$(cluster)"
    pg_ctlcluster "$ver" "$name" stop ;;
  *) echo "usage: $0 install|start|stop" >&2; exit 2 ;;
esac
