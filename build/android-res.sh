#!/usr/bin/env bash
# Unpacks the support library AARs (classes into the class output, res for aapt)
# and runs Debian's aapt: R.java for the app and each AAR package, plus the
# resource apk that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
# Usage: android-res.sh AAR_DIR R_DIR CLASSES_DIR RESOURCE_APK
set -euo pipefail
aars=$1 rdir=$2 classes=$3 apk=$4
mkdir -p "$rdir" "$classes"
res_args=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$rdir" -F "$apk"
