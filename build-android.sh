#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that Maven copied to target/, links the
# app's and the AARs' resources with Debian's aapt into R classes and target/resources.ap_, puts
# the AARs' classes on the class path and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
pkg=$1
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of .aar files, $2: where they are unpacked, $3: where their classes go
    local aar dir
    mkdir -p "$3"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$2/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$3"; fi
        done
    done
}
unpack "$t/aar-files" "$t/aar" "$t/classes"
unpack "$t/aar-test-files" "$t/aar-test" "$t/test-classes"

res=(-S src/main/res)
packages=()
for dir in $(ls -d "$t"/aar/*/ | sort); do
    # aapt v1 knows only the long form of an id declaration.
    for xml in "$dir"res/values*/*.xml; do
        if [ -e "$xml" ]; then sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$xml"; fi
    done
    if [ -d "${dir}res" ]; then res+=(-S "${dir}res"); fi
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "${dir}AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v "^$pkg$" | paste -sd: -)

# aapt v1 rejects foregroundServiceType values newer than its own framework; Robolectric reads
# the original manifest.
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r" "$t/aapt"
sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" -I "$framework" \
    "${res[@]}" --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
EOF
