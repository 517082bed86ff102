#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class path, links the resources
# of the AARs and of the app with Debian's aapt2 into target/resources.ap_, generates the R
# classes, and tells Robolectric where the manifest and the resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/res" "$t/generated-sources/r"
rm -rf "$t/res"/* "$t/generated-sources/r"/*

# framework-res (API 29) lacks android:attr/lStar (API 31), which androidx.core refers to.
lstar="$t/res/lstar"
mkdir -p "$lstar/res/values"
cat > "$lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$lstar/res/values/lstar.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt2 compile --dir "$lstar/res" -o "$lstar/res.zip"
aapt2 link -x -o "$t/res/lstar.apk" --manifest "$lstar/AndroidManifest.xml" -I "$framework" "$lstar/res.zip"

libs=()
packages=()
for aar in "$t"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$t/res/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
  for jar in "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    libs+=(-R "$dir/res.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$t/aar"

# com.syvavel.player's and com.syvavel.gstplayer.webrtc's R are generated; the packages whose R
# stands in the sources are not.
packages+=(com.syvavel.player com.syvavel.gstplayer.webrtc)

aapt2 compile --dir "$base/src/main/res" -o "$t/res/app.zip"
# aapt2 2.19 predates the manifest's <queries> (API 30): its validation only warns of it.
aapt2 link -o "$t/resources.ap_" --manifest "$base/src/main/AndroidManifest.xml" \
  -I "$framework" -I "$t/res/lstar.apk" --auto-add-overlay --warn-manifest-validation \
  --java "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  "${libs[@]}" -R "$t/res/app.zip"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.syvavel.app
EOF
