#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and compiles the resources with Debian's aapt:
# R classes into target/generated-sources/r, the resource APK into target/resources.ap_,
# and the config Robolectric reads into target/test-classes.
set -euo pipefail
framework=$1
cd "$(dirname "$0")"
base=$PWD
t=$base/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  unzip -q -o "$aar" -d "$dir"
  dest=$t/test-classes
  [ -f "$t/aar/main/$name.aar" ] && dest=$t/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$dest"
  done
  [ -f "$t/aar/main/$name.aar" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt2's <id name=".."/> in values files is unknown to aapt
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.xiaomi.ggsdk
PROPS
