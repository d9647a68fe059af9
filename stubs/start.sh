#!/usr/bin/env bash
# Starts the store server stand-in (stubs/store-server) unless it already runs, then the program's jar
# with the JVM options that point it at the stand-in. Arguments are handed to the program. The server
# keeps running after the program ends (the updater starts the program again): pkill -f StoreServer.java
set -e
cd "$(dirname "$0")/.."
work=$PWD/target/store-server
jar=$PWD/target/zentelixStore-3.0.0.6RC3.jar
[ -f "$jar" ] || mvn -B -q package -DskipITs
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    mkdir -p "$work"
    java stubs/store-server/StoreServer.java "$work" > "$work/server.log" 2>&1 &
    until grep -q listening "$work/server.log"; do
        kill -0 $! 2>/dev/null || { cat "$work/server.log"; exit 1; }
        sleep 0.5
    done
fi
export JAVA_TOOL_OPTIONS="-Djdk.net.hosts.file=$PWD/stubs/store-server/hosts -Djavax.net.ssl.trustStore=$work/keystore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
exec java -jar "$jar" "$@"
