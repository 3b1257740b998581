#!/usr/bin/env bash
# Starts the applet in the browser stand-in (stubs/applethost/AppletHost.java): PARAMS holds the
# applet tag's parameters, SCRIPT the page-script lines (standard input when absent).
# java.applet.Applet needs a display: run it under `xvfb-run -a`.
# Usage: scripts/run-applet.sh PARAMS [SCRIPT]
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
(cd "$top" && mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2)
exec java --limit-modules java.se,jdk.crypto.cryptoki,jdk.crypto.ec,jdk.unsupported,jdk.charsets,jdk.localedata,jdk.zipfs,jdk.httpserver \
  --add-modules jdk.crypto.cryptoki --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
  -cp "$top/target/classes:$(cat "$top/target/classpath.txt")" applethost.AppletHost "$@"
