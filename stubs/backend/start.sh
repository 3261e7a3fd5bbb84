#!/bin/bash
# Local stand-in for the restaurant's backend: starts PostgreSQL (port 5433) and Parse Server with the
# REST stand-ins (port 1337), then seeds it. Idempotent; run as root on Debian.
set -e
cd "$(dirname "$0")"
DATA=$PWD/.data
# the cluster lives outside the checkout, where the postgres user can reach it whatever the checkout's folder
PGDATA=/tmp/calmenia-pg
PGPORT=5433

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
mkdir -p "$DATA"
if [ ! -f "$PGDATA/PG_VERSION" ]; then
    mkdir -p "$PGDATA" && chown postgres:postgres "$PGDATA" && chmod 700 "$PGDATA"
    runuser -u postgres -- "$PGBIN/initdb" -D "$PGDATA" -U postgres -A trust >/dev/null
fi
if ! runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
    runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/postgres.log" -w \
        -o "-p $PGPORT -c listen_addresses=127.0.0.1 -k $PGDATA" start >/dev/null
fi
PSQL="$PGBIN/psql -h 127.0.0.1 -p $PGPORT -U postgres -qtA"
$PSQL -c "SELECT 1 FROM pg_roles WHERE rolname='calmenia'" | grep -q 1 || $PSQL -c "CREATE ROLE calmenia LOGIN"

[ -d node_modules ] || npm ci --no-audit --no-fund --loglevel=error >/dev/null
if ! { [ -f "$DATA/server.pid" ] && kill -0 "$(cat "$DATA/server.pid")" 2>/dev/null; }; then
    # a new server starts on a new database, so data left by earlier runs can't change a run
    $PSQL -c "DROP DATABASE IF EXISTS calmenia"
    $PSQL -c "CREATE DATABASE calmenia OWNER calmenia"
    PARSE_SERVER_LOGS_FOLDER=null setsid node server.js >"$DATA/server.log" 2>&1 </dev/null &
    echo $! >"$DATA/server.pid"
fi
for i in $(seq 60); do
    curl -sf http://localhost:1337/parse/health >/dev/null && break
    [ "$i" = 60 ] && { echo "backend did not start; see $DATA/server.log"; exit 1; }
    sleep 1
done
node seed.js
echo "backend ready: http://localhost:1337/parse (log $DATA/server.log)"
