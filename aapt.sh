#!/bin/bash
# Unpacks the AAR dependencies, links resources and assets (main, and the tests' own) with aapt,
# writes R (com.bradavan.ar, .geo, .ui and each AAR's package) and Robolectric's test config.
set -e
target=$1; cd "$(dirname "$0")"
res_dirs=""; packages=""
for aar in "$target"/aar/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"; rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  mkdir -p "$target/classes"; unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res_dirs="$res_dirs -S $dir/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
asset_dirs=""
for dir in src/main/assets src/test/assets; do [ -d "$dir" ] && asset_dirs="$asset_dirs -A $dir"; done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $res_dirs $asset_dirs \
  --extra-packages "com.bradavan.geo:com.bradavan.ui$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
