#!/bin/bash
# Starts the desktop mode (profile local) beside a server: a home under /tmp in which the
# PostgreSQL stand-in of stubs/pgsql takes the place of the bundled Windows binaries, its own
# port (PORT, default 8081) and build folder. REMOTE_API_BASE_URL points at the server
# (default http://127.0.0.1:8080). Extra arguments go to the program.
set -euo pipefail
cd "$(dirname "$0")/.."
H=${DESKTOP_HOME:-/tmp/store-desktop}
APP_DIR=$(grep -o 'Paths.get(userHome, "[^"]*")' src/main/java/com/pelralio/suite/store/config/EmbeddedPostgresManager.java | cut -d'"' -f2)
mkdir -p "$H/$APP_DIR/postgresql"
ln -sfn "$PWD/stubs/pgsql" "$H/$APP_DIR/postgresql/pgsql"
export JAVA_HOME=/usr/lib/jvm/temurin-25-jdk-amd64 PORT=${PORT:-8081}
mvn -B -ntp -q -Dbuild.dir=target-desktop package -DskipTests
exec "$JAVA_HOME/bin/java" -Duser.home="$H" -jar target-desktop/store-1.0.0.jar --spring.profiles.active=local "$@"
