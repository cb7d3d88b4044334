#!/bin/sh
# Stand-in for the maker's Parse backend: starts PostgreSQL and parse-server on http://127.0.0.1:1337/parse.
# Idempotent: installs what is missing (postgresql, npm packages), does nothing more if the server already answers.
#   stubs/server/start.sh          start (or check) everything
#   stubs/server/start.sh --reset  stop the server, drop and re-create the database, start again (empty data)
# Log: stubs/server/server.log
set -e
cd "$(dirname "$0")"
HEALTH=http://127.0.0.1:1337/parse/health
up() { curl -sf "$HEALTH" >/dev/null 2>&1; }

command -v pg_ctlcluster >/dev/null && command -v psql >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql; }
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
pg() { su postgres -c "$1"; }
for i in $(seq 30); do pg "pg_isready -q" && break; sleep 1; done

if [ "$1" = "--reset" ]; then
  [ -f server.pid ] && kill "$(cat server.pid)" 2>/dev/null || true
  for i in $(seq 20); do up || break; sleep 0.5; done
  pg "dropdb --if-exists --force parse"
  rm -rf files
fi
[ "$(pg "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='parse'\"")" = 1 ] || pg "psql -qc \"CREATE USER parse PASSWORD 'parse'\""
[ "$(pg "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='parse'\"")" = 1 ] || pg "createdb -O parse parse"

[ -d node_modules ] || npm ci --no-audit --no-fund
if ! up; then
  nohup node index.js >>server.log 2>&1 &
  echo $! >server.pid
  for i in $(seq 60); do up && break; sleep 1; done
  up || { echo "parse-server did not answer on $HEALTH; see $(pwd)/server.log" >&2; exit 1; }
fi
echo "parse-server up: http://127.0.0.1:1337/parse"
