#!/bin/sh
# Starts the app (MainActivity, under Robolectric as its host) against the stub server, which it starts when it
# is not running. Arguments: texts to tap in order ("back" presses back); after each, the texts shown are printed
# and a screenshot is written to target/host/screen-N.png.
#   sh stubs/start.sh                      # the main screen
#   sh stubs/start.sh "Bibliothèque" back  # open the library, then go back
cd "$(dirname "$0")/.." || exit 1
taps=""
for t in "$@"; do taps="$taps$t|"; done
exec mvn -q -B -ntp test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dhost.taps="$taps" \
    -Dsurefire.useFile=false -DtrimStackTrace=false
