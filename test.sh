#!/bin/sh
# Builds the project and runs every test. Installs what the tests need where it is missing
# (Debian packages), then runs Maven on a virtual display for the window's tests.
set -e
cd "$(dirname "$0")"
if ! command -v xvfb-run >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q xvfb xauth
fi
xvfb-run -a mvn -B verify
