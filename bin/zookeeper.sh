#!/bin/sh
# Starts a ZooKeeper server on port 2181 with its data under /tmp/idriller/zookeeper.
cd "$(dirname "$0")/.." || exit 1
mkdir -p /tmp/idriller/logs
exec java -Dzookeeper.admin.enableServer=false -Dlog4j.configuration=file:conf/log4j.properties -Dlog.file=/tmp/idriller/logs/zookeeper.log -cp "target/classes:target/lib/*" org.apache.zookeeper.server.ZooKeeperServerMain 2181 /tmp/idriller/zookeeper
