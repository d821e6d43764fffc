#!/bin/bash
# Unpacks the AARs (classes.jar into the class output) and runs Debian's aapt over the app's res/ and every unpacked AAR's res/: makes yo.app.R (with the
# AARs' R classes) and the resource apk, and tells Robolectric where they are.
set -e
base="$1"; target="$2"
aars="$target/aar"; rdir="$target/generated-sources/r"; res="$target/aar-res"
rm -rf "$res" "$rdir"; mkdir -p "$res" "$rdir" "$target/classes" "$target/generated-test-resources/com/android/tools"
args=(); pkgs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); d="$aars/$name"
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -q -o "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$target/classes" && unzip -qq -o "$j" -x 'META-INF/*' 2>/dev/null || true)
  done
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$res/$name"
    # aapt v1 rejects the <id name="x"/> shorthand
    find "$res/$name" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "$res/$name")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" -J "$rdir" \
  ${extra:+--extra-packages "$extra"}
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=yo.app
PROPS
