#!/bin/sh
# Makes the stand-in's key store when it is missing: one self-signed certificate whose names are
# every host in the hosts file ($1), written to $2. The tests trust it and the stand-in serves it.
[ -f "$2" ] && exit 0
mkdir -p "$(dirname "$2")"
exec keytool -genkeypair -alias outside -keyalg RSA -keysize 2048 -validity 3650 -dname CN=outside \
    -storetype PKCS12 -keystore "$2" -storepass changeit \
    -ext "SAN=$(awk '!/^#/ && NF > 1 { printf "%sdns:%s", s, $2; s = "," }' "$1")"
