#!/bin/sh
# Starts the app here: the stand-in data server (stubs/server.py), then the manifest's launcher
# activity under Robolectric (AppLauncher), which saves a screenshot of the map under target/.
cd "$(dirname "$0")" || exit 1
python3 stubs/server.py --port 8941 &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false | grep -E "Screenshot|ERROR|FAIL|Tests run"
