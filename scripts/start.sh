#!/usr/bin/env bash
# The start: builds, then runs MainActivity under Robolectric (com.galbero.spectrum.Start) until standard
# input ends, with the device's shell tools' stand-ins (stubs/bin) first on PATH.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -e /galbero/tools/uart2dev ]; then
    mkdir -p /galbero/tools
    ln -sfn "$PWD/stubs/bin/uart2dev" /galbero/tools/uart2dev
fi
mvn -B -q test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
export PATH=$PWD/stubs/bin:$PATH
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.galbero.spectrum.Start
