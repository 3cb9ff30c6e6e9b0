#!/usr/bin/env bash
# Runs a command with the backend stand-in (stubs/server.js) up. Usage, from the project root:
#   bash stubs/run.sh <command...>
# Makes under target/stub/ (if absent) the certificate for backend.example and socket-server.example,
# its trust store and a hosts file; starts the server; runs the command; stops the server on exit.
set -euo pipefail
dir=target/stub
host=${STUB_HOST:-127.0.0.2}
mkdir -p "$dir"
if [ ! -f "$dir/key.pem" ] || [ ! -f "$dir/cert.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=backend.example \
    -addext subjectAltName=DNS:backend.example,DNS:socket-server.example \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>"$dir/openssl.log" || { cat "$dir/openssl.log" >&2; exit 1; }
  rm -f "$dir/truststore.p12"
fi
if [ ! -f "$dir/truststore.p12" ]; then
  keytool -importcert -noprompt -alias stub -file "$dir/cert.pem" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >"$dir/keytool.log" 2>&1 \
    || { cat "$dir/keytool.log" >&2; exit 1; }
fi
printf '%s backend.example socket-server.example\n127.0.0.1 localhost\n' "$host" > "$dir/hosts"
[ -d stubs/node_modules ] || npm ci --prefix stubs --silent --no-audit --no-fund

: > "$dir/stub.log"
STUB_HOST="$host" STUB_KEY="$dir/key.pem" STUB_CERT="$dir/cert.pem" node stubs/server.js >> "$dir/stub.log" 2>&1 &
pid=$!
trap 'kill "$pid" 2>/dev/null; wait "$pid" 2>/dev/null || true' EXIT
for i in $(seq 300); do
  grep -q listening "$dir/stub.log" && break
  if ! kill -0 "$pid" 2>/dev/null || [ "$i" = 300 ]; then
    echo "run.sh: the stand-in did not start; its log:" >&2
    cat "$dir/stub.log" >&2
    exit 1
  fi
  sleep 0.1
done
"$@"
