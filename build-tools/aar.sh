#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into $1/aar-files, puts their classes into
# $1/classes, and runs Debian's aapt over src/main/res and every AAR's res to make R and $1/resources.ap_.
# First, it builds the key_jni stand-in (stubs/native/key_jni.c) into $1/native/libkey_jni.so with gcc.
set -euo pipefail
T="$1"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
JINC="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/include"
mkdir -p "$T/native"
if [ ! -f "$T/native/libkey_jni.so" ] || [ "$BASE/stubs/native/key_jni.c" -nt "$T/native/libkey_jni.so" ]; then
  gcc -shared -fPIC -O2 -I"$JINC" -I"$JINC/linux" -o "$T/native/libkey_jni.so" "$BASE/stubs/native/key_jni.c"
fi
RES_ARGS=()
PKGS=()
for a in "$T"/aar-files/*.aar; do
  [ -e "$a" ] || continue
  n="$(basename "$a" .aar)"
  d="$T/aar/$n"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'; done
    v="$d/res/values/values.xml"
    [ -f "$v" ] && sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$v"
  fi
  if [ -d "$d/res" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]:-}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" ${EXTRA:+--extra-packages "$EXTRA"}
