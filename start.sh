#!/usr/bin/env bash
# README's start command: runs the app in Robolectric, as Android would, on a script of user actions given as a
# file (or on standard input, read as it is typed). Prints each screen and saves its PNG under screens/.
set -euo pipefail
cd "$(dirname "$0")"
script=$(mktemp)
if [ $# -gt 0 ] && [ "$1" != "-" ]; then
  cp "$1" "$script"; touch "$script.done"
else
  { cat >> "$script"; touch "$script.done"; } <&0 &
fi
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dscript="$script" -Dout="$PWD/screens" -Dsurefire.printSummary=false < /dev/null
