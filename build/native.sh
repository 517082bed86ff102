#!/usr/bin/env bash
# Build step (generate-sources): compiles the stand-in of the native library "gameplayer"
# (stubs/native/gameplayer.c) with the machine's gcc and the JDK's JNI headers into target/native,
# which is on the tests' java.library.path.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$base/target/native"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$base/target/native/libgameplayer.so" "$base/stubs/native/gameplayer.c" -lpthread
