#!/bin/bash
# Builds the stand-in of the native library "prepare" (stubs/native/prepare.c) for the JVM that runs the tests.
# usage: native.sh BASEDIR BUILD_DIR
set -euo pipefail
BASEDIR=$1; T=$2
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libprepare.so" "$BASEDIR/stubs/native/prepare.c"
