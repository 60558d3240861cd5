#!/bin/sh
# Starts the program: the backend stand-in on 127.0.0.1, the app pointed at it through its custom
# URL setting, MainActivity under Robolectric with the real AIwriterApp. Writes what the screen
# shows to target/start/screen.png and target/start/screen.txt.
# START_ACCEPT=true taps 同意 on the agreement first and shows the main screen.
set -e
cd "$(dirname "$0")/.."
sh tools/install-android-tools.sh
exec mvn -B -ntp test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.accept="${START_ACCEPT:-false}" "$@"
