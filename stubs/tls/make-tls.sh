#!/usr/bin/env bash
# Makes the stand-ins' TLS material with keytool (run once; the outputs are kept in this folder):
#   ca.p12          the stand-ins' own CA (alias "ca", key + self-signed cert); the IoT control-plane
#                   stand-in signs the client certificates it issues with it
#   server.p12      the key and CA-signed certificate (alias "server") that the HTTPS and MQTT stand-ins
#                   present; its SAN names every host the app calls (see ../hosts)
#   truststore.p12  the CA certificate only (alias "stubs-ca"): -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12
# Password of all three: "stubpass" (PKCS12).
set -euo pipefail
cd "$(dirname "$0")"
pw=stubpass
rm -f ca.p12 server.p12 truststore.p12 ca.crt server.csr server.crt
san="dns:cognito-idp.eu-west-1.amazonaws.com,dns:cognito-identity.eu-west-1.amazonaws.com,dns:iot.eu-west-1.amazonaws.com,dns:iot-endpoint.example,dns:iot-endpoint-ats.iot.eu-west-1.amazonaws.com,dns:dynamodb.eu-west-1.amazonaws.com,dns:sns.eu-west-1.amazonaws.com,dns:api.service.example,dns:localhost,ip:127.0.0.1"
keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 36500 \
  -dname "CN=Stand-in CA, O=stubs" -ext bc:c -ext ku:c=keyCertSign,cRLSign \
  -keystore ca.p12 -storetype PKCS12 -storepass $pw -keypass $pw
keytool -exportcert -rfc -alias ca -keystore ca.p12 -storepass $pw -file ca.crt
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 36500 \
  -dname "CN=iot-endpoint.example, O=stubs" -keystore server.p12 -storetype PKCS12 -storepass $pw -keypass $pw
keytool -certreq -alias server -keystore server.p12 -storepass $pw -file server.csr
keytool -gencert -alias ca -keystore ca.p12 -storepass $pw -infile server.csr -outfile server.crt -rfc \
  -validity 36500 -sigalg SHA256withRSA -ext "san=$san" -ext ku:c=digitalSignature,keyEncipherment -ext eku=serverAuth,clientAuth
keytool -importcert -noprompt -alias ca -file ca.crt -keystore server.p12 -storepass $pw
keytool -importcert -alias server -file server.crt -keystore server.p12 -storepass $pw
keytool -delete -alias ca -keystore server.p12 -storepass $pw
keytool -importcert -noprompt -alias stubs-ca -file ca.crt -keystore truststore.p12 -storetype PKCS12 -storepass $pw
rm -f server.csr server.crt
