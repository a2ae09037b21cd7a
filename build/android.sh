#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs, puts their classes on the class path,
# makes R and the resource APK with Debian's aapt, and writes Robolectric's test config.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(-S "$base/src/main/res")
[ -d "$base/stubs/res" ] && res+=(-S "$base/stubs/res")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
packages=world.juicy.virtours.sync:world.juicy.virtours.httpserver:world.juicy.virtours.unityplugin
for file in "$target"/aars/*.aar; do
  aar="${file%.aar}/"
  if [ ! -d "$aar" ]; then
    unzip -qo "$file" -d "$aar"
    # Debian's aapt reads ids declared as <id name="..."/> only in the <item type="id"> form
    find "$aar" -path '*/res/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
  fi

  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/*')
  done
  if [ -n "$(ls -A "$aar"res 2>/dev/null)" ]; then
    res+=(-S "$aar"res)
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)"
  fi
done
rm -f "$target/classes/module-info.class"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=it.ikon.isonzoxr
PROPS
