#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml): unpacks the AARs that maven-dependency-plugin copied
# under target/aar, puts their classes on the main and test class paths, and has Debian's aapt make
# R (for the app and every AAR package) and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar/exploded" "$T/generated-sources/aapt"
mkdir -p "$T/aar/exploded" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S src/main/res)
pkgs=()
unpack() { # unpack AAR CLASSDIR
    local d="$T/aar/exploded/$(basename "$1" .aar)"
    mkdir -p "$d"
    unzip -q -o "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    exploded="$d"
}
for aar in "$T"/aar/main/*.aar; do
    unpack "$aar" "$T/classes"
    if [ -d "$exploded/res" ]; then res+=(-S "$exploded/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$exploded/AndroidManifest.xml" | head -n 1)")
done
for aar in "$T"/aar/test/*.aar; do
    unpack "$aar" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$T/generated-sources/aapt" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.qualevik.p2psearcher
EOF
