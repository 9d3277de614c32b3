#!/usr/bin/env bash
# Starts the school server stand-in on 127.0.0.1:8080, then the app under Robolectric, which draws
# the launcher's screen to target/screen.png and prints its texts.
cd "$(dirname "$0")"
java stubs/server/SuiteServer.java 8080 & server=$!
trap 'kill $server' EXIT
mvn -B -q -Pstart test
