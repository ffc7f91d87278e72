#!/bin/bash
# Unpacks the support libraries' aars into target/classes and makes R for the app and each library with aapt.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/aar-x
res_args=()
pkgs=()
for aar in $T/aars/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    fi
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J $T/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
