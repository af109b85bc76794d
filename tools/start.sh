#!/usr/bin/env bash
# Starts the app as a phone does, under Robolectric (its host here): the config stand-in serves,
# SplashActivity is launched from the launcher intent and opens MainActivity's home. It prints what
# the home screen shows and saves target/start/home.png (drawn with Robolectric's native graphics,
# as the photo-edit tests draw). Surefire's JVM runs in a network namespace
# of its own (tools/netns/bin/java). Runs in the foreground until Ctrl-C.
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -o -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dsurefire.shutdown=kill \
    -Drobolectric.graphicsMode=NATIVE
