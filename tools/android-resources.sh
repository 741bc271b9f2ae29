#!/bin/bash
# Runs at generate-sources: unpacks the AARs that Maven copied to target/aar, puts their classes
# on the class path (target/classes), makes R for the app and for every library package with
# Debian's aapt, and tells Robolectric where the resources are.
set -e
cd "$(dirname "$0")/.."
root=$(pwd)
out=target/aar-unpacked
rm -rf $out target/generated-sources/r
mkdir -p $out target/classes target/generated-sources/r target/test-classes/com/android/tools
res=()
packages=()
for aar in target/aar/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ ! -f "$jar" ] || unzip -qo "$jar" -d target/classes
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "$extra"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.selvitra.wecontrol110
PROPS
