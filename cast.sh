#!/usr/bin/env bash
# Casts a URI to the app's renderer, as a phone would: a UPnP control point in start.sh's network
# namespace. Usage, while start.sh runs: ./cast.sh <uri> [title]
set -euo pipefail
cd "$(dirname "$0")"
exec ip netns exec dravenix-tv java -cp "target/test-classes:target/classes:$(cat target/cast-classpath.txt)" \
    cloud.dravenix.speedcntv.host.TvCast "$@"
