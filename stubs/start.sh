#!/bin/sh
# Builds the plug-in and starts the stand-in proxy (stubs/StubProxy.java) on run/plugins, which is
# kept from one start to the next. The plug-in's classes stay off the class path: the proxy's
# plugin class loader loads them from the jar.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -Dstyle.color=never package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
mkdir -p run/plugins
cp target/bungeemute-1.0.jar run/plugins/BungeeMute.jar
exec java -cp "target/test-classes:$(cat target/classpath.txt)" StubProxy run/plugins
