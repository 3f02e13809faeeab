#!/bin/sh
# Builds the native stand-in of libmupdf_java (mupdf_java.c) into <outdir>/libmupdf_java.so, with gcc
# against the headers of the JDK that runs the build.
set -e
out=${1:?usage: build.sh <outdir>}
dir=$(dirname "$0")
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libmupdf_java.so" "$dir/mupdf_java.c"
