#!/usr/bin/env bash
# Starts the stand-in Paper server with Atheris in run/, reading console words from standard input.
# Usage: ./avvia.sh [--without Essentials] [--without Geyser-Spigot] [--with NAME]... [--plugin JAR_OR_DIR]
set -euo pipefail
cd "$(dirname "$0")"
server=stubs/target/atheris-stubs-1.0.0.jar
jar=plugin/target/Atheris.jar
# Build when a jar is missing or a source is newer than it
if [[ ! -f $server || ! -f $jar ]] || [[ -n $(find pom.xml stubs plugin/pom.xml src/main -newer "$jar" -not -path '*/target/*' -print -quit) ]]; then
  mvn -q -DskipTests package >&2
fi
mkdir -p run/plugins
cp "$jar" run/plugins/Atheris.jar
cd run
exec java -jar "../$server" "$@"
