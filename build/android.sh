#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the classes of the AARs that dependency:copy fetched on
# the class path (main ones into target/classes, test ones into target/test-classes), links the
# app's resources with theirs by aapt2 into target/resources.ap_ with R for every package, and
# tells Robolectric where that APK and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/res" "$t/generated-sources/r" && mkdir -p "$t/res" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
packages=() zips=()
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/res/$name
  mkdir -p "$dir"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  out=$t/classes; [[ $aar == */aar-test/* ]] && out=$t/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # framework-res.apk is API 29 and has no android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    zips+=(-R "$dir/res.zip")
  fi
done
aapt2 compile --dir src/main/res -o "$t/res/app.zip"
aapt2 link -o "$t/resources.ap_" -I "$fw" --manifest src/main/AndroidManifest.xml \
  --java "$t/generated-sources/r" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${zips[@]}" -R "$t/res/app.zip"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dordafen.marcopolo
PROPS
