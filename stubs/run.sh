#!/usr/bin/env bash
# Runs a command with the stand-in server up: makes the TLS certificate, starts stubs/StubServer.java, runs the command, stops the server.
#
# Usage (from anywhere; it works in the repo root): stubs/run.sh <command> [args...]
# The app's JVM should trust target/stubs/truststore.p12 (password changeit) and resolve names with
# -Djdk.net.hosts.file=stubs/hosts.
set -euo pipefail

if [ $# -eq 0 ]; then
    echo "usage: stubs/run.sh <command> [args...]" >&2
    exit 2
fi
cd "$(dirname "$0")/.."

dir=target/stubs
mkdir -p "$dir"

if [ ! -f "$dir/keystore.p12" ]; then
    # One certificate for every stubbed name: the ones in stubs/hosts plus selectel.ru, which is
    # left out of the hosts file on purpose but is still served if something resolves it here.
    san=$(grep -v '^[[:space:]]*#' stubs/hosts | awk 'NF >= 2 { print "dns:" $2 }' | paste -sd, -)
    san="$san,dns:selectel.ru,dns:localhost,ip:127.0.0.1"
    rm -f "$dir/truststore.p12" "$dir/stub.crt"
    keytool -genkeypair -keyalg RSA -keysize 2048 -storetype PKCS12 -keystore "$dir/keystore.p12" \
        -storepass changeit -keypass changeit -alias stub -validity 3650 \
        -dname "CN=NetCheck stand-in" -ext "SAN=$san" >/dev/null
    keytool -exportcert -rfc -keystore "$dir/keystore.p12" -storepass changeit -alias stub \
        -file "$dir/stub.crt" >/dev/null
    keytool -importcert -noprompt -storetype PKCS12 -keystore "$dir/truststore.p12" \
        -storepass changeit -alias stub -file "$dir/stub.crt" >/dev/null
fi

java stubs/StubServer.java "$dir/keystore.p12" changeit >"$dir/server.log" 2>&1 &
pid=$!
trap 'kill "$pid" 2>/dev/null; wait "$pid" 2>/dev/null || true' EXIT

# The source launcher compiles first, so give it time. Check that our process is alive too, so a
# port held by something else (and our server dying on it) doesn't count as up.
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
ready=no
for _ in $(seq 120); do
    kill -0 "$pid" 2>/dev/null || break
    if up 443 && up 8088; then
        ready=yes
        break
    fi
    sleep 0.5
done
if [ "$ready" != yes ]; then
    echo "stand-in server did not come up; $dir/server.log:" >&2
    cat "$dir/server.log" >&2
    exit 1
fi

status=0
"$@" || status=$?
exit "$status"
