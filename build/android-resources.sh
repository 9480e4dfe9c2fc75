#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that target/aars holds (their classes go to
# target/classes), compiles the app's, Capacitor's and the AARs' resources with aapt into
# target/resources.apk with the library packages' R classes, and writes the test_config.properties
# that Robolectric reads. The app's own R class is src/main/java/.../R.java, kept in step by
# res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
generated=$target/generated-sources/aapt
rm -rf "$target/aar" "$target/assets" "$generated"
mkdir -p "$target/aar" "$target/assets" "$generated" "$target/classes/com/android/tools"

resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    resources+=(-S "$dir/res")
  fi
  packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done

cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
# Debian's framework-res is API 29, which has no microphone or specialUse service type: aapt gets
# the manifest without them; Robolectric reads the manifest itself.
sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/AndroidManifest.xml" "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A "$target/assets" --extra-packages "$packages" \
  -J "$generated" -F "$target/resources.apk"
rm "$generated/com/bribetix/superapp/R.java"
# The dropped android:lStar still has readers in androidx.core: give them lStar's index.
grep -rl 'ColorStateListItem_lStar' "$generated" | xargs sed -i -E \
  's#(public static final int ColorStateListItem_lStar *= *([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar = \2;#'

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$target/assets
android_resource_apk=$PWD/$target/resources.apk
android_custom_package=com.bribetix.superapp
PROPERTIES
