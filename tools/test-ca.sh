#!/usr/bin/env bash
# Build step (run by Maven at generate-test-resources): makes a throw-away test CA and, signed by
# it, the certificate of the stand-in cloud servers (stubs/java/standin/cloud) for the host names
# that src/test/resources/hosts points at this machine. Trust goes to the test JVM by settings only:
# - target/test-ca/trust.p12 for javax.net.ssl.trustStore (surefire argLine; Drive, OkHttp, Picasso),
# - the Dropbox SDK trusts only the roots in its class-path resource
#   com/dropbox/core/http/trusted-certs.raw (2-byte length + DER each, 0 length ends), so that
#   resource is written into target/test-classes, ahead of the SDK's jar on the test class path.
set -euo pipefail
T=target/test-ca
P=changeit
RAW=target/test-classes/com/dropbox/core/http/trusted-certs.raw
[ -f "$T/server.p12" ] && [ -f "$RAW" ] && exit 0
rm -rf "$T"; mkdir -p "$T" "$(dirname "$RAW")"
kt() { keytool -storepass $P -keypass $P -storetype PKCS12 "$@" >/dev/null 2>&1; }
kt -genkeypair -keystore "$T/ca.p12" -alias ca -keyalg RSA -keysize 2048 -validity 3650 \
   -dname "CN=Stand-in test CA" -ext bc:c
kt -exportcert -keystore "$T/ca.p12" -alias ca -file "$T/ca.der"
kt -importcert -noprompt -keystore "$T/trust.p12" -alias ca -file "$T/ca.der"
kt -genkeypair -keystore "$T/server.p12" -alias server -keyalg RSA -keysize 2048 -validity 3650 \
   -dname "CN=api.dropbox.com"
kt -certreq -keystore "$T/server.p12" -alias server -file "$T/server.csr"
SAN=dns:api.dropbox.com,dns:api-content.dropbox.com,dns:www.dropbox.com,dns:www.googleapis.com,dns:accounts.google.com,dns:localhost
kt -gencert -keystore "$T/ca.p12" -alias ca -infile "$T/server.csr" -outfile "$T/server.der" \
   -validity 3650 -ext "san=$SAN" -ext ku:c=digitalSignature,keyEncipherment -ext eku=serverAuth
kt -importcert -noprompt -keystore "$T/server.p12" -alias ca -file "$T/ca.der"
kt -importcert -keystore "$T/server.p12" -alias server -file "$T/server.der"
len=$(stat -c %s "$T/ca.der")
{ printf "\\x$(printf %02x $((len >> 8)))\\x$(printf %02x $((len & 255)))"; cat "$T/ca.der"; printf '\x00\x00'; } > "$RAW"
