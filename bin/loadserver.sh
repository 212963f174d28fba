#!/bin/sh
# Starts the load server: the Flume agent "loadserver" of conf/flume.conf, from the build.
cd "$(dirname "$0")/.." || exit 1
mkdir -p /tmp/idriller/data1 /tmp/idriller/data2 /tmp/idriller/bf /tmp/idriller/delIndex /tmp/idriller/logs
exec java -Dlog4j.configuration=file:conf/log4j.properties -Dlog.file=/tmp/idriller/logs/loadserver.log -cp "target/classes:target/lib/*" \
  org.apache.flume.node.Application -n loadserver -f conf/flume.conf "$@"
