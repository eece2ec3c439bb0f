#!/usr/bin/env bash
# Sets up the stand-in for the stream server https://stream.example (stubs/StreamServer.java) in target/stub:
# its self-signed certificate, a trust store holding it, and a hosts file that points the name at this machine.
set -e
mkdir -p target/stub; cd target/stub
[ -f trust.p12 ] && exit 0
printf '127.0.0.1 stream.example localhost\n' > hosts
keytool -genkeypair -keystore server.p12 -storepass changeit -alias stream -keyalg RSA -validity 3650 \
  -dname CN=stream.example -ext SAN=dns:stream.example
keytool -exportcert -keystore server.p12 -storepass changeit -alias stream -file stream.cer
keytool -importcert -noprompt -keystore trust.p12 -storepass changeit -alias stream -file stream.cer
