#!/bin/sh
# Runs the stand-in for the SQL front end and the load clients (stubs/): see README.
cd "$(dirname "$0")/.." || exit 1
exec java -Dlog4j.configuration=file:conf/log4j.properties -Dlog.file=/tmp/idriller/logs/stub.log -cp "target/classes:target/lib/*" stub.FrontEndStub "$@"
