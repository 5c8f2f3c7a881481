#!/usr/bin/env bash
# Build step (generate-sources): puts the classes of every AAR dependency on Maven's class paths,
# then links the app's resources with those of the AARs through Debian's aapt. It writes R for the
# app, for the packages its code reads R from and for every AAR with resources, the resource APK
# that Robolectric reads, and the test_config.properties that points Robolectric at both.
# Usage: android-resources.sh TARGET_DIR (the AARs are in TARGET_DIR/aars/{main,test}).
set -euo pipefail

mkdir -p "$1"
target=$(cd "$1" && pwd)
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

overlays=()
packages=(widget heat.widget)

# Unpacks one AAR and its jars into a class folder; notes its resources, if it has any.
unpack() {
    local aar=$1 classes=$2
    local dir
    dir=$work/$(basename "$aar" .aar)
    # The test folder holds the runtime AARs again: those are done.
    [ -d "$dir" ] && return
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || return 0
    # framework-res.apk is API 29: folders for API 30 and up name attributes it lacks, but for
    # layouts, which the AAR's own R names.
    for folder in "$dir"/res/*-v*; do
        local api=${folder##*-v}
        if [[ $api =~ ^[0-9]+$ ]] && ((api >= 30)) && [[ $(basename "$folder") != layout* ]]; then
            rm -rf "$folder"
        fi
    done
    # aapt v1 takes ids only as items, and knows no attribute newer than API 29.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e '/<attr name="android:lStar"/d' {} +
    overlays+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
}

for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do unpack "$aar" "$target/test-classes"; done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${overlays[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.apk"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.lorvavex.heatcouple
EOF
