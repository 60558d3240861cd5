#!/bin/sh
# One command from a clean checkout: install Debian's aapt + framework-res if missing, then build
# and run the tests. Extra arguments go to Maven (e.g. -Dtest=FirstStartTest).
set -e
cd "$(dirname "$0")/.."
sh tools/install-android-tools.sh
exec mvn -B -ntp test "$@"
