#!/usr/bin/env bash
# Builds the app and runs its tests. The dependencies are fetched first; the tests then run in a
# network namespace of their own (loopback only), so nothing they do leaves this machine.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=None -Dsurefire.failIfNoSpecifiedTests=false
unshare -n mvn -o -B test
