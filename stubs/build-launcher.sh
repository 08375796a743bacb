#!/usr/bin/env bash
# Empaqueta el stand-in del lanzador (stubs/Launcher.java) como MainBrainERP.jar en la carpeta dada.
# Uso: bash stubs/build-launcher.sh CARPETA
set -euo pipefail
classes=$(mktemp -d)
javac -d "$classes" "$(dirname "$0")/Launcher.java"
mkdir -p "$1"
jar --create --file "$1/MainBrainERP.jar" --main-class Launcher -C "$classes" .
rm -rf "$classes"
