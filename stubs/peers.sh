#!/usr/bin/env bash
# Starts (or stops) every local peer that the tests need, each a stand-in for a host these machines lack.
#   stubs/peers.sh start | stop
set -eu
here=$(cd "$(dirname "$0")" && pwd)
action=${1:-start}
"$here/kafka/kafka.sh" "$action"
"$here/pg-standin.sh" "$action"
"$here/fs-peers.sh" "$action"
"$here/mariadb-standin.sh" "$action"
"$here/snmpd-standin.sh" "$action"
