#!/bin/sh
# Builds each C stand-in stubs/engine/<name>.c into <out>/lib<name>.so; <out> goes on
# java.library.path. Run by the Maven build, so the libraries fit the machine (Arm or x86).
set -e
out="$1"
here=$(cd "$(dirname "$0")" && pwd)
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
for src in "$here"/*.c; do
    name=$(basename "$src" .c)
    gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$name.so" "$src"
done
