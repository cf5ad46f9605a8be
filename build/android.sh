#!/usr/bin/env bash
# Puts the classes of the AndroidX and MapLibre AARs on the class paths, builds the app's resources
# with Debian's aapt (resources.ap_ and the libraries' R classes) and tells Robolectric where they are.
set -euo pipefail
base=$1 out=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/gen"

unpack() { # unpack AAR-FILE CLASSES-DIR
  local dir="$out/aar/$(basename "$1" .aar)"
  [ -d "$dir" ] && return 0
  unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=…/> nor API 31 attributes and folders.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    rm -rf "$dir"/res/*-v31
  fi
  return 0
}
for aar in "$out"/aars/main/*.aar; do unpack "$aar" "$out/classes"; done
for aar in "$out"/aars/test/*.aar; do
  [ -f "$out/aars/main/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done

resources=(-S "$base/src/main/res")
for aar in "$out"/aars/main/*.aar; do
  res="$out/aar/$(basename "$aar" .aar)/res"
  [ -d "$res" ] && resources+=(-S "$res")
done
packages=androidx.activity:androidx.compose.foundation:androidx.compose.material3:androidx.compose.ui:androidx.compose.ui.graphics:androidx.core:androidx.core.splashscreen:androidx.customview.poolingcontainer:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:org.maplibre.android:org.maplibre.android.gestures
rm -rf "$out/gen" && mkdir -p "$out/gen"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  "${resources[@]}" -A "$base/src/main/assets" -I "$framework" -J "$out/gen" \
  --extra-packages "$packages" -F "$out/resources.ap_"
# The app's own R is the committed src/main/java/.../R.java, whose ids res/values/public.xml pins.
find "$out/gen" -name R.java ! -path '*/com/galletro/dustcompanion/*' -print0 |
  xargs -0 javac -nowarn -d "$out/classes"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.galletro.dustcompanion
PROPS
