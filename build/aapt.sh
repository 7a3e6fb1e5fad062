#!/usr/bin/env bash
# Unpacks the AARs and their classes into the class path and runs aapt: R for the app, com.jalberix.faq and every AAR
# package, the resource package for Robolectric, and the test config that points Robolectric at it.
set -euo pipefail
B="$1"; FRAMEWORK="$2"; ROOT="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$B/classes" "$B/generated-sources/r" "$B/test-classes/com/android/tools"
res=(-S "$ROOT/src/main/res"); pkgs="com.jalberix.faq"
for f in "$B"/aar/*.aar; do
    aar="${f%.aar}"; [ -d "$aar" ] || unzip -qo "$f" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$B/classes" -x 'META-INF/*'
    for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$B/classes" -x 'META-INF/*'; done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
    fi
done
assets=(); [ -d "$ROOT/src/main/assets" ] && assets=(-A "$ROOT/src/main/assets")
aapt package -f -m --auto-add-overlay --custom-package com.jalberix.wialon_client -J "$B/generated-sources/r" -M "$ROOT/src/main/AndroidManifest.xml" \
    "${res[@]}" "${assets[@]}" --extra-packages "$pkgs" -I "$FRAMEWORK" -F "$B/app.ap_"
# the first commit holds its own Manifest.java
find "$B/generated-sources/r" -name Manifest.java -delete
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$B/app.ap_" "$ROOT/src/main/AndroidManifest.xml" \
    > "$B/test-classes/com/android/tools/test_config.properties"
