#!/usr/bin/env bash
# Starts the app under Robolectric from its launcher and prints each screen it shows.
# Commands on standard input: type <id> <text> | enter <id> | click <id or text> | long <id or text> | menu | back | swipe left|right | pull down|up | loc <lat> <lon> <address> | look | quit
set -e
cd "$(dirname "$0")"
mvn -q -o test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath </dev/null >/dev/null 2>&1 ||
  mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath </dev/null
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/server/hosts -Djava.library.path=target/native \
  -cp target/test-classes:target/classes:$(cat target/test.classpath):target/monitor/classes.jar \
  cn.beldano.um3.AppConsole 2>/dev/null
