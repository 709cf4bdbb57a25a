#!/usr/bin/env bash
# Starts the program from the output of `mvn package` (needs $DISPLAY; under Xvfb: see README).
#   ./apa.sh                        workspace target/workspace
#   APA_WORKSPACE=/some/dir ./apa.sh
#   ./apa.sh -Xmx1g -- -nl de       JVM options before "--", program arguments after it
set -euo pipefail
cd "$(dirname "$0")"
T="$PWD/target"
P="$T/plugins"
BUNDLE="$(ls "$T"/com.lanvovik.apa-*.jar | head -1)"
OSGI="$(ls "$P"/org.eclipse.osgi-*.jar | head -1)"
LAUNCHER="$(ls "$P"/org.eclipse.equinox.launcher-*.jar | head -1)"
CONF="$T/configuration"
WS="${APA_WORKSPACE:-$T/workspace}"

JVM_ARGS=(); APP_ARGS=()
seen_dd=0
for a in "$@"; do
  if [ "$a" = "--" ]; then seen_dd=1; continue; fi
  if [ $seen_dd = 0 ]; then JVM_ARGS+=("$a"); else APP_ARGS+=("$a"); fi
done

# config.ini: every bundle in target/plugins but the framework and the launcher, and the program's bundle
rm -rf "$CONF"
mkdir -p "$CONF"
bundles=()
for j in "$P"/*.jar; do
  f="$(basename "$j")"
  case "$f" in
    org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) s='@2:start' ;;
    org.eclipse.core.runtime-*) s='@start' ;;
    *) s='' ;;
  esac
  bundles+=("reference:file:$j$s")
done
bundles+=("reference:file:$BUNDLE")
{
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "osgi.framework=file:$OSGI"
  echo "eclipse.application=com.lanvovik.apa.application"
  echo "eclipse.product=com.lanvovik.apa.product"
} > "$CONF/config.ini"

export NO_AT_BRIDGE=1
exec java -Dosgi.framework="file:$OSGI" "${JVM_ARGS[@]}" -jar "$LAUNCHER" -install "$T" \
  -configuration "$CONF" -data "$WS" -product com.lanvovik.apa.product -consoleLog -clean "${APP_ARGS[@]}"
