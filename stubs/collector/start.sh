#!/usr/bin/env bash
# Starts the collector stand-in (Collector.java) for collector.example on this machine.
# Usage: stubs/collector/start.sh [PORT]   (default 443; needs root below 1024)
# It makes a keystore for the host at start, writes a hosts file that maps the host to 127.0.0.1,
# and prints the JVM settings that point an app's or a test's JVM at this stand-in.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-443}
work=${COLLECTOR_DIR:-/tmp/collector-stub}
host=collector.example
password=changeit
mkdir -p "$work"
rm -f "$work/keystore.p12"
keytool -genkeypair -alias collector -keyalg RSA -keysize 2048 -validity 7 \
    -dname "CN=$host" -ext "SAN=dns:$host" -storetype PKCS12 \
    -keystore "$work/keystore.p12" -storepass "$password" -keypass "$password" >/dev/null 2>&1
echo "127.0.0.1 $host" > "$work/hosts"
echo "Bodies received go to $work/bodies.txt, one a line."
echo "JVM settings: -Djdk.net.hosts.file=$work/hosts -Djavax.net.ssl.trustStore=$work/keystore.p12 -Djavax.net.ssl.trustStorePassword=$password"
exec java "$here/Collector.java" "$work/keystore.p12" "$password" "$port" "$work/bodies.txt"
