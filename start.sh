#!/usr/bin/env bash
# Starts the app under Robolectric as a TV would, reading commands from standard input, in the
# network namespace dravenix-tv: a veth pair tv0 (10.77.0.1) and cp0 (10.77.0.2), made if missing,
# so that UPnP traffic stays on this machine. A control point reaches the renderer with
# "ip netns exec dravenix-tv ...", such as cast.sh. Needs root.
set -euo pipefail
cd "$(dirname "$0")"
NS=dravenix-tv
if ! ip netns list | grep -qw "$NS"; then
    ip netns add "$NS"
    ip -n "$NS" link add tv0 type veth peer name cp0
    ip -n "$NS" addr add 10.77.0.1/24 dev tv0
    ip -n "$NS" addr add 10.77.0.2/24 dev cp0
    for link in lo tv0 cp0; do ip -n "$NS" link set "$link" up; done
    ip -n "$NS" route add 239.0.0.0/8 dev tv0
fi
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
# The control point's class path: without android-all, which jUPnP would take for Android.
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cast-classpath.txt -DincludeScope=runtime >&2
exec ip netns exec "$NS" java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" cloud.dravenix.speedcntv.host.TvStart
