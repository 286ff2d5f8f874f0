#!/bin/bash
# Builds the program and runs every test against PostgreSQL (database store_test).
set -euo pipefail
cd "$(dirname "$0")/.."
bash .ci/pg.sh store_test
export JAVA_HOME=/usr/lib/jvm/temurin-25-jdk-amd64 PATH=/usr/lib/jvm/temurin-25-jdk-amd64/bin:$PATH
export DB_URL=jdbc:postgresql://127.0.0.1:5432/store_test DB_USER=postgres DB_PASSWORD=postgres
mvn -B -ntp test
