#!/usr/bin/env bash
# Starts the school portal stand-in (PortalServer.java) on 127.0.0.1:443, making its certificate
# and the hosts file that points portal.school.example at it first.
set -e
repo=${1:-$HOME/.m2/repository} out=target/portal
json=$repo/org/json/json/20250517/json-20250517.jar
mkdir -p $out
[ -f $json ] || mvn -q dependency:get -Dartifact=org.json:json:20250517
[ -f $out/portal.p12 ] || keytool -genkeypair -alias portal -keyalg RSA -dname CN=portal.school.example \
    -ext san=dns:portal.school.example -validity 3650 -keystore $out/portal.p12 -storepass changeit
echo "127.0.0.1 portal.school.example" > $out/hosts
exec java -cp $json stubs/PortalServer.java $out/portal.p12
