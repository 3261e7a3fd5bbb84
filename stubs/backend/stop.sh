#!/bin/bash
# Local stand-in for the restaurant's backend: stops Parse Server (by its pid) and its PostgreSQL.
cd "$(dirname "$0")"
DATA=$PWD/.data
if [ -f "$DATA/server.pid" ]; then
    kill "$(cat "$DATA/server.pid")" 2>/dev/null || true
    rm -f "$DATA/server.pid"
fi
PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
if [ -f /tmp/calmenia-pg/PG_VERSION ]; then
    runuser -u postgres -- "$PGBIN/pg_ctl" -D /tmp/calmenia-pg -m fast stop >/dev/null 2>&1 || true
fi
echo "backend stopped"
