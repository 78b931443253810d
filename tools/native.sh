#!/bin/bash
# Builds the stand-ins of the native libraries (stubs/native/<name>.c -> lib<name>.so) for the JVM that runs the tests.
# usage: native.sh BASEDIR BUILD_DIR
set -euo pipefail
BASEDIR=$1; T=$2
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
for c in "$BASEDIR"/stubs/native/*.c; do
  gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o "$T/native/lib$(basename "$c" .c).so" "$c"
done
