#!/usr/bin/env bash
# Run by Maven at generate-sources (see pom.xml), from the project root:
#  1. unpacks each support-library AAR that Maven copied to target/aar, and its classes.jar into
#     target/classes, so the support classes are on the compile and test class path;
#  2. has Debian's aapt make R.java for the app and for each library package that has resources;
#  3. packs the resources into target/resources.ap_;
#  4. writes com/android/tools/test_config.properties so Robolectric (BINARY mode) finds that apk.
set -euo pipefail
APP_PKG=${1:?app package}
FRAMEWORK=${2:-/usr/share/android-framework-res/framework-res.apk}
T=$PWD/target
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

unz() { if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }

mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"
  unz "$aar" "$d"
  if [ -f "$d/classes.jar" ]; then unz "$d/classes.jar" "$T/classes"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/classes/META-INF/MANIFEST.MF"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
