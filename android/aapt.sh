#!/usr/bin/env bash
# Unpacks every AAR's classes into this module's classes and makes R (app, views library, each AAR) and resources.ap_.
set -euo pipefail
root=$(cd "$1" && pwd); target=$2
aars=$target/aarfiles; out=$target/aar; classes=$target/classes; gen=$target/generated-sources/r
mkdir -p "$out" "$classes" "$gen"
res_args=(); packages=com.ixrotor.android.mln.views
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$out/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages=$packages:$pkg
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$packages"
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.obdaro.android.mln
PROPS
