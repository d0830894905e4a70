#!/usr/bin/env bash
# Runs in generate-sources, after copy-dependencies has put the AARs in target/aar/<scope>.
# Unpacks each AAR's classes onto a class path and links the manifest, the resources of this
# library and of its AARs, and stubs/web as assets with Debian's aapt: target/generated-sources/r
# gets R.java, target/launch.ap_ the linked resources that Robolectric reads.
set -euo pipefail
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/aar-test-classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() packages=()
for scope in compile runtime test; do
  out=$t/classes
  [ "$scope" = test ] && out=$t/aar-test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ "$scope" != test ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
# aapt (framework API 29) reads neither <id name="X"/> nor the API 31 attribute android:lStar.
find "$t/aar-unpacked" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A stubs/web \
  -I "$framework" -J "$t/generated-sources/r" -F "$t/launch.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/launch.ap_
PROPS
