#!/bin/sh
# Starts the Hive metastore on port 9083; its Derby catalog (hive-site.xml) is created on first start.
cd "$(dirname "$0")/.." || exit 1
mkdir -p /tmp/idriller/logs
exec java -Dlog4j.configuration=file:conf/log4j.properties -Dlog.file=/tmp/idriller/logs/metastore.log -cp "target/classes:target/lib/*" org.apache.hadoop.hive.metastore.HiveMetaStore -p 9083
