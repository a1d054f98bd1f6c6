#!/usr/bin/env bash
# Builds the Android resources with Debian's aapt2 (run by Maven at generate-sources):
# unpacks the AndroidX AARs (classes into target/classes, resources compiled), links them with
# src/main/res against framework-res.apk, and writes the config Robolectric reads.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
work="$target/aapt"
mkdir -p "$work/aars" "$work/flat" "$target/classes" "$target/generated-sources/r" \
         "$target/test-classes/com/android/tools"

packages=()
flats=()
for aar in "$target"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$work/aars/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        flat="$work/flat/$name.zip"
        [ -f "$flat" ] || aapt2 compile --dir "$dir/res" -o "$flat"
        flats+=(-R "$flat")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

rm -f "$work/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/resources.ap_" -I "$framework" \
    --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
    --java "$target/generated-sources/r" --extra-packages "$extra" \
    "${flats[@]}" -R "$work/app.zip"
# The committed R.java keeps the app's own numbers (pinned by res/values/public.xml).
rm -rf "$target/generated-sources/r/com/rennovan"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.rennovan.qqhk
PROPS
