#!/usr/bin/env bash
# Build step that Maven runs in generate-sources. Maven puts no AAR on a class path, so this unpacks
# the classes.jar of each AAR that the build copied to target/aars (main ones into target/classes,
# test ones into target/test-classes), then compiles the manifest and the resources with Debian's
# aapt into R.java and the resources apk that Robolectric reads (see test_config.properties).
# Argument: the framework-res.apk to link against.
set -euo pipefail
framework="$1"
t=target
for scope in main test; do
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    mkdir -p "$out"
    for aar in "$t/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$t/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
        fi
    done
done

res=(-S src/main/res)
for lib in appcompat-v7 support-compat coordinatorlayout; do
    res+=(-S "$t/aar/com.android.support.$lib-28.0.0/res")
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -J "$t/generated-sources/r" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -F "$t/resources.ap_"
