#!/usr/bin/env bash
# Starts the app in its host: MainActivity under Robolectric, with the weather replacement running.
# Extra -Dname=value arguments are the user's input (see README). PNGs need native graphics,
# which Robolectric has for Linux x86_64 only.
set -euo pipefail
cd "$(dirname "$0")/.."
mode=LEGACY
if [ "$(uname -s)-$(uname -m)" = Linux-x86_64 ]; then mode=NATIVE; fi
mvn -B -q test -Dtest=AppStart -Drobolectric.graphicsMode=$mode "$@"
