#!/usr/bin/env bash
# Stand-in for the agent's server: runs the real Apache Kafka broker (one KRaft node, 127.0.0.1:9092)
# and Kafka's own console tools, which play the server's side.
#   stubs/kafka/kafka.sh start | stop
#   stubs/kafka/kafka.sh send TOPIC < message.json     (one message a line)
#   stubs/kafka/kafka.sh read TOPIC [MAX_MESSAGES]     (from the beginning; stops after 10 s idle)
set -eu
here=$(cd "$(dirname "$0")" && pwd)
libs="$here/libs"
pidfile=/tmp/saymon-kafka.pid
[ -d "$libs" ] || (cd "$here" && mvn -q -B dependency:copy-dependencies -DoutputDirectory=libs -DincludeScope=runtime)
run() { java -cp "$libs/*" "$@"; }
case "${1:-}" in
  start)
    if [ -f $pidfile ] && kill -0 "$(cat $pidfile)" 2>/dev/null; then echo "broker already running"; exit 0; fi
    if [ ! -f /tmp/saymon-kafka-data/meta.properties ]; then
      run kafka.tools.StorageTool format -t "$(run kafka.tools.StorageTool random-uuid)" -c "$here/server.properties" >/dev/null
    fi
    nohup java -Xmx1g -cp "$libs/*" kafka.Kafka "$here/server.properties" >/tmp/saymon-kafka.log 2>&1 &
    echo $! > $pidfile
    for _ in $(seq 60); do (echo > /dev/tcp/127.0.0.1/9092) 2>/dev/null && { echo "broker up on 127.0.0.1:9092"; exit 0; }; sleep 1; done
    echo "broker did not start" >&2; exit 1;;
  stop)
    [ -f $pidfile ] && kill "$(cat $pidfile)" 2>/dev/null; rm -f $pidfile;;
  send)
    run org.apache.kafka.tools.ConsoleProducer --bootstrap-server 127.0.0.1:9092 --topic "$2";;
  read)
    run org.apache.kafka.tools.consumer.ConsoleConsumer --bootstrap-server 127.0.0.1:9092 --topic "$2" \
      --from-beginning --timeout-ms 10000 ${3:+--max-messages $3} --formatter-property print.headers=true;;
  *) echo "usage: $0 start|stop|send TOPIC|read TOPIC [MAX]" >&2; exit 2;;
esac
