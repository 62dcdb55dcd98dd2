#!/usr/bin/env bash
# The start: runs the app in Robolectric with the stand-ins of stubs/ (see README).
# Usage: ./start.sh [CALL_ID,THREAD_ID,CALLER] < requests, one JSON per line
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/start.classpath < /dev/null
# The start's class path holds the stand-ins and Robolectric's settings, but no tests or test data.
rm -rf target/start && mkdir target/start
(cd target/test-classes && cp -r --parents com/zenvinor/stubs com/android robolectric.properties ../start)
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  --add-opens=java.base/java.io=ALL-UNNAMED -Dcall="${1:-}" \
  -cp "target/start:target/classes:$(cat target/start.classpath)" com.zenvinor.stubs.Start
