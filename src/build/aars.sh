#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies put the AARs in
# <build>/aar-files/main (compile/runtime scope) and <build>/aar-files/test (test scope).
# Usage: aars.sh <build dir> <AndroidManifest.xml> <res dir> <assets dir>
#  1. unpacks each AAR to <build>/aar/<groupId>.<artifactId>/
#  2. unzips its classes.jar (and libs/*.jar) into <build>/classes, or <build>/test-classes for test AARs
#  3. runs aapt once over the app's res + every AAR's res (app first = wins), with the assets of all:
#     R.java for the app package and, with the same ids, for every library package (--extra-packages),
#     and the resource apk <build>/resources.ap_
#  4. writes <build>/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
T=$1 MANIFEST=$2 RES=$3 ASSETS=$4
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  echo "aars.sh: run: apt-get install -y aapt android-framework-res unzip" >&2; exit 1
fi
pkg_of() { tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p'; }
nonempty() { [ -d "$1" ] && [ -n "$(ls -A "$1")" ]; }

APP_PKG=$(pkg_of "$MANIFEST")
res=(-S "$RES"); assets=(); nonempty "$ASSETS" && assets=(-A "$ASSETS")
pkgs=()
rm -rf "$T/aar"
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  mkdir -p "$out"
  for aar in "$T/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    [ "$scope" = main ] || continue
    if nonempty "$d/res"; then res+=(-S "$d/res"); fi
    if nonempty "$d/assets"; then assets+=(-A "$d/assets"); fi
    if [ -s "$d/R.txt" ] || nonempty "$d/res"; then
      p=$(pkg_of "$d/AndroidManifest.xml")
      if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then pkgs+=("$p"); fi
    fi
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" "${res[@]}" "${assets[@]}" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PKG
PROPS
