#!/bin/bash
# Builds the program and runs every test against PostgreSQL (database store_test), with the
# WhatsApp and payment gateway stand-ins of stubs/ running on 127.0.0.1:8092 and :8091.
set -euo pipefail
cd "$(dirname "$0")/.."
bash .ci/pg.sh store_test store_source
export JAVA_HOME=/usr/lib/jvm/temurin-25-jdk-amd64 PATH=/usr/lib/jvm/temurin-25-jdk-amd64/bin:$PATH
export DB_URL=jdbc:postgresql://127.0.0.1:5432/store_test DB_USER=postgres DB_PASSWORD=postgres
python3 stubs/whatsapp_api.py 8092 > /tmp/whatsapp-stub.log 2>&1 &
WHATSAPP=$!
python3 stubs/payment_gateway.py 8091 > /tmp/payment-stub.log 2>&1 &
PAYMENT=$!
trap 'kill $WHATSAPP $PAYMENT 2>/dev/null || true' EXIT
mvn -B -ntp test
