#!/bin/sh
# Starts the stub publishing server (stubs/server) in the background unless it already runs, then returns.
# Compiles it when its sources changed, makes its key store and the tests' trust store (target/stub-server) when
# missing. Run from anywhere: sh stubs/server/start.sh    Stop: sh stubs/server/stop.sh
set -e
cd "$(dirname "$0")/../.."
OUT=target/stub-server
SRC=stubs/server/java
mkdir -p "$OUT/classes"

# Prints the run id of the server answering on 127.0.0.1:80, or nothing.
ping() {
    python3 -c 'import urllib.request as u
try: print(u.build_opener(u.ProxyHandler({})).open("http://127.0.0.1/stub/"+"'"$1"'", timeout=2).read().decode())
except Exception: pass'
}

fresh=yes
if [ ! -f "$OUT/classes/.stamp" ] || [ -n "$(find "$SRC" -name '*.java' -newer "$OUT/classes/.stamp")" ]; then
    # A server already running keeps running: after changing its sources, stop it (stop.sh) to run the new build.
    javac -nowarn -encoding UTF-8 -d "$OUT/classes" "$SRC"/stubserver/*.java
    touch "$OUT/classes/.stamp"
fi

if [ ! -f "$OUT/keystore.p12" ]; then
    san=$(awk '/^127/ {printf "dns:%s,", $2}' stubs/server/hosts)ip:127.0.0.1
    keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub-server" \
        -ext "SAN=$san" -keystore "$OUT/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
    rm -f "$OUT/truststore.p12"
    fresh=no
fi
if [ ! -f "$OUT/truststore.p12" ]; then
    keytool -exportcert -alias stub-server -keystore "$OUT/keystore.p12" -storepass changeit -file "$OUT/stub-server.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -alias stub-server -file "$OUT/stub-server.cer" -keystore "$OUT/truststore.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

running=$(ping ping)
if [ "$fresh" = yes ] && [ -n "$running" ] && [ "$running" = "$(cat "$OUT/run.id" 2>/dev/null)" ]; then
    exit 0
fi
if [ -n "$running" ]; then
    # Another build or key of the server answers: stop it so that the current one runs.
    ping stop >/dev/null
    for i in 1 2 3 4 5 6 7 8 9 10; do [ -z "$(ping ping)" ] && break; sleep 0.3; done
fi

id="$(date +%s)-$$"
echo "$id" > "$OUT/run.id"
nohup java -cp "$OUT/classes" stubserver.StubServer . "$id" </dev/null >"$OUT/server.log" 2>&1 &
echo $! > "$OUT/server.pid"
for i in $(seq 1 100); do
    [ "$(ping ping)" = "$id" ] && exit 0
    sleep 0.2
done
echo "stub server did not start; see $OUT/server.log:" >&2
tail -20 "$OUT/server.log" >&2
exit 1
