#!/bin/bash
# Unpacks the AAR dependencies, links resources and assets (main, and the tests' own) with aapt,
# writes R (com.bradavan.ar, .geo, .ui and each AAR's package) and Robolectric's test config.
set -e
t=$1; cd "$(dirname "$0")"
S=""; P=""
for f in "$t"/aar/*.aar; do
  d="$t/aar/$(basename "$f" .aar)"; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  mkdir -p "$t/classes"; unzip -q -o "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
A=""
for d in src/main/assets src/test/assets; do [ -d "$d" ] && A="$A -A $d"; done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  --extra-packages "com.bradavan.geo:com.bradavan.ui$P" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
