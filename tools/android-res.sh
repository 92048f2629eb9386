#!/usr/bin/env bash
# Run by Maven (antrun). "main": unpacks the main AARs' classes into target/classes, compiles the
# app's and the AARs' resources with Debian's aapt into target/resources.ap_ with R for every
# package, and writes Robolectric's test config. "test": unpacks the test-only AARs' classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target; mkdir -p "$t/aar"
unpack() { # AAR dir, classes dir
  for a in "$1"/*.aar; do
    n=$(basename "$a" .aar); x=$t/aar/$n
    [ -d "$x" ] || unzip -qo "$a" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$2"
  done
  return 0
}
if [ "$1" = test ]; then
  mkdir -p "$t/test-classes"
  for a in "$t"/aars/test/*.aar; do [ -e "$t/aars/main/$(basename "$a")" ] && rm "$a"; done
  unpack "$t/aars/test" "$t/test-classes"
  exit 0
fi
mkdir -p "$t/classes" "$t/generated-sources/r"
unpack "$t/aars/main" "$t/classes"
res=() pkgs=()
for x in "$t"/aar/*/; do
  [ -f "$x/AndroidManifest.xml" ] && [ -e "$t/aars/main/$(basename "$x").aar" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n1)")
  [ -d "$x/res" ] || continue
  # aapt v1 (API 29) knows neither the lStar attribute nor the <id name=...> form.
  find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -e '/lStar/d' \
    -e 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
  res+=(-S "$x/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.renreto.app\n' \
  "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
