#!/bin/bash
# Makes sure a PostgreSQL server runs on 127.0.0.1:5432 (installs and starts Debian's where none
# does), gives the postgres role the password "postgres" and creates each database named.
set -euo pipefail
if ! pg_isready -h 127.0.0.1 -p 5432 -q 2>/dev/null; then
    if ! ls /etc/postgresql/*/main >/dev/null 2>&1; then
        apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
    fi
    pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | head -1)" main start
    for _ in $(seq 30); do pg_isready -h 127.0.0.1 -p 5432 -q && break; sleep 1; done
fi
psql_admin() { (cd / && su postgres -c "psql -qAt -c \"$1\""); }
psql_admin "ALTER USER postgres PASSWORD 'postgres'" >/dev/null
for db in "$@"; do
    [ "$(psql_admin "SELECT 1 FROM pg_database WHERE datname='$db'")" = 1 ] || psql_admin "CREATE DATABASE $db" >/dev/null
done
