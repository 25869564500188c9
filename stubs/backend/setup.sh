#!/bin/bash
# Installs and starts the local stand-in for the app's Parse backend (parse-server on PostgreSQL 15 +
# PostGIS, http://127.0.0.1:1337/parse) and loads its seed data. Also installs the Debian packages
# the app's build needs. Run as root on Debian; safe to run again (it skips what is already done).
set -euo pipefail
cd "$(dirname "$0")"
LOG=${BACKEND_LOG:-/tmp/superpet-backend.log}

missing=()
for package in postgresql postgresql-15-postgis-3 aapt android-framework-res unzip; do
  dpkg -s "$package" >/dev/null 2>&1 || missing+=("$package")
done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y "${missing[@]}"
fi

pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$@"; }
[ "$(as_postgres "SELECT 1 FROM pg_roles WHERE rolname = 'superpet'")" = 1 ] ||
  as_postgres "CREATE ROLE superpet LOGIN PASSWORD 'superpet'"
[ "$(as_postgres "SELECT 1 FROM pg_database WHERE datname = 'superpet'")" = 1 ] ||
  as_postgres "CREATE DATABASE superpet OWNER superpet"
PGOPTIONS='--client-min-messages=warning' runuser -u postgres -- psql -v ON_ERROR_STOP=1 -d superpet -qc 'CREATE EXTENSION IF NOT EXISTS postgis'

# npm ci only when the lock file changed since the last install.
if ! cmp -s package-lock.json node_modules/.installed-lock.json; then
  npm ci --no-audit --no-fund
  cp package-lock.json node_modules/.installed-lock.json
fi

healthy() {
  node -e "fetch('http://127.0.0.1:1337/parse/health').then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))"
}
if ! healthy; then
  nohup setsid node index.js >>"$LOG" 2>&1 < /dev/null &
  for _ in $(seq 1 60); do
    healthy && break
    sleep 1
  done
  healthy || { echo "backend did not start; see $LOG" >&2; tail -n 30 "$LOG" >&2; exit 1; }
fi
node seed.js
echo "backend up on http://127.0.0.1:1337/parse (log: $LOG)"
