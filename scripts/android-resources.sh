#!/usr/bin/env bash
# The Android part of the build that Maven can't do: unpacks the AARs that the pom copied to
# target/aar, puts their classes on the main and test class paths, compiles the resources with
# Debian's aapt into target/resources.ap_ and the libraries' R classes, and writes the
# test_config.properties through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/aapt"
res=() packages=()
for kind in main test; do
    dest=$t/classes
    [ "$kind" = test ] && dest=$t/test-classes
    mkdir -p "$dest"
    for aar in "$t/aar/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$t/aar-unpacked/$kind/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$dest"; fi
        [ "$kind" = main ] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            # aapt v1 does not know aapt2's <id name="x"/> shorthand.
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$dir/res")
        fi
    done
done
mkdir -p "$t/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
# The app's own R is the hand-written one in src/main/java.
rm "$t/generated-sources/aapt/es/melmeria/asistente/R.java"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=es.melmeria.asistente
PROPERTIES
