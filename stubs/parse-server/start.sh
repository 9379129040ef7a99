#!/bin/sh
# Starts the local stand-in for the livingd app's Parse backend: PostgreSQL 15 (127.0.0.1:5432,
# trust auth, database livingd), parse-server (server.js, http://127.0.0.1:1337/parse), then loads
# the seed data (seed.js, idempotent). Safe to run again. Needs `npm ci` in this directory first.
set -eu
DIR=$(cd "$(dirname "$0")" && pwd)
cd "$DIR"
PGBIN=${PGBIN:-/usr/lib/postgresql/15/bin}
PGDATA=${LIVINGD_PGDATA:-/tmp/livingd-pg}
LOG=${LIVINGD_LOG:-/tmp/livingd-parse-server.log}
HEALTH=http://127.0.0.1:1337/parse/health

# run a command as the postgres user (we are root, or already postgres)
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

# (a) PostgreSQL
if ! "$PGBIN/pg_isready" -q -h 127.0.0.1 -p 5432; then
  if [ ! -f "$PGDATA/PG_VERSION" ]; then
    mkdir -p "$PGDATA"
    [ "$(id -u)" = 0 ] && chown postgres:postgres "$PGDATA"
    chmod 700 "$PGDATA"
    as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 --locale=C.UTF-8 >/dev/null
  fi
  as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/server.log" -w -t 60 \
    -o "-c listen_addresses=127.0.0.1 -p 5432 -k $PGDATA" start >/dev/null
fi
i=0; until "$PGBIN/pg_isready" -q -h 127.0.0.1 -p 5432; do
  i=$((i+1)); [ $i -gt 60 ] && { echo "PostgreSQL did not start" >&2; exit 1; }; sleep 1; done
if [ -z "$("$PGBIN/psql" -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='livingd'")" ]; then
  "$PGBIN/createdb" -h 127.0.0.1 -U postgres livingd
fi

# (b) parse-server
if ! curl -sf "$HEALTH" >/dev/null 2>&1; then
  nohup node "$DIR/server.js" >>"$LOG" 2>&1 &
  echo $! > /tmp/livingd-parse-server.pid
fi

# (c) wait for parse-server
i=0; until curl -sf "$HEALTH" >/dev/null 2>&1; do
  i=$((i+1)); [ $i -gt 90 ] && { echo "parse-server did not start, see $LOG" >&2; exit 1; }; sleep 1; done

# (d) seed data
node "$DIR/seed.js"
echo "livingd backend ready: $HEALTH (log $LOG)"
