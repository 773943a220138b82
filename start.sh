#!/usr/bin/env bash
# Starts the app: builds it (no tests), starts the verification server stand-in (stubs/server) in
# the background and runs the host driver (stubs/host, host.Host) under Robolectric. The driver
# reads commands from standard input (type, click, press, release, back, frames, picture, mic,
# wait, shot, quit: see stubs/host/host/Host.java) and prints the screen after each one.
# Relative file names in commands are taken from the directory start.sh was called from.
set -euo pipefail
CALLER_DIR="$PWD"
cd "$(dirname "$0")"

# main class of the verification server stand-in (stubs/server/habis/HabisServer.java)
SERVER_MAIN="${SERVER_MAIN:-habis.HabisServer}"

mvn -B -q -DskipTests test-compile dependency:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt </dev/null >&2
CP="target/test-classes:target/classes:$(cat target/cp.txt)"

java -cp "$CP" "$SERVER_MAIN" </dev/null >target/server.log 2>&1 &
SERVER_PID=$!
trap 'kill "$SERVER_PID" 2>/dev/null || true' EXIT
for _ in $(seq 50); do
    grep -qi "listening" target/server.log 2>/dev/null && break
    kill -0 "$SERVER_PID" 2>/dev/null || { echo "server stand-in did not start:" >&2; cat target/server.log >&2; exit 1; }
    sleep 0.2
done

java -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false \
    -Dhost.cwd="$CALLER_DIR" -cp "$CP" host.Host
