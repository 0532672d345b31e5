#!/usr/bin/env bash
# Starts the app as its host does: the stand-in rates server, then MainActivity under Robolectric
# (the StartApp launcher prints the main screen), then stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
java stubs/server/RatesServer.java &
server=$!
trap 'kill $server' EXIT
sleep 3
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
