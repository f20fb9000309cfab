#!/usr/bin/env bash
# Runs a command (the test suite) with the session server stand-in started on a free local port;
# the command gets its URL as -Dsprint.serverUrl=... appended. Example: with-server.sh mvn -B test
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
[ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund)
log=$(mktemp)
PORT=0 node "$here/server.js" > "$log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
url=
for _ in $(seq 1 100); do
  url=$(grep -o 'http://127\.0\.0\.1:[0-9]*' "$log" || true)
  [ -n "$url" ] && break
  sleep 0.1
done
[ -n "$url" ] || { cat "$log"; echo "sprint-server did not start" >&2; exit 1; }
echo "sprint-server at $url"
"$@" "-Dsprint.serverUrl=$url"
