#!/bin/bash
# The start: builds the app and runs it under Robolectric from its launcher activity, printing each
# screen it reaches. Lines on standard input act as the user (see StartApp).
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test < /dev/null
test=target/aars/test
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt):$test/androidx.test.monitor/classes.jar:$test/androidx.test.espresso.espresso-idling-resource/classes.jar" \
    com.norvizo.whitemerakcomic.StartApp
