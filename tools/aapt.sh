#!/bin/bash
# Compile Android resources with Debian's aapt and put AAR classes on the class path.
# usage: aapt.sh BASEDIR BUILD_DIR APP_PACKAGE [EXTRA_PACKAGES(colon-separated)]
# Needs: apt-get install aapt android-framework-res
set -euo pipefail
BASEDIR=$1; T=$2; PKG=$3; EXTRA=${4:-}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }
GEN="$T/generated-sources/aapt"
rm -rf "$GEN"; mkdir -p "$GEN" "$T/classes" "$T/test-classes"
sargs=(-S "$BASEDIR/res")
extra=()
[ -n "$EXTRA" ] && extra+=("$EXTRA")
# $T/aar/main/**.aar: AARs of the app (copied by maven-dependency-plugin): classes -> target/classes, res -> aapt
# $T/aar/test/**.aar: AARs of the tests (androidx.test:monitor): classes -> target/test-classes
for kind in main test; do
  [ -d "$T/aar/$kind" ] || continue
  out="$T/classes"; [ $kind = test ] && out="$T/test-classes"
  while IFS= read -r aar; do
    d="${aar%.aar}"
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$aar")
    man="$d/AndroidManifest.xml"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      rc=0; (cd "$out" && unzip -qo "$j" -x 'META-INF/*') || rc=$?
      [ $rc -eq 0 ] || [ $rc -eq 1 ] || [ $rc -eq 11 ] || exit $rc   # 11: jar holds only META-INF
    done
    if [ $kind = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      sargs+=(-S "$d/res")
      extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$man" | head -1)")
    fi
  done < <(find "$T/aar/$kind" -name '*.aar' | sort)
done
args=(package -f -m --auto-add-overlay -J "$GEN" -M "$BASEDIR/AndroidManifest.xml" "${sargs[@]}"
      -I "$FRAMEWORK" -F "$T/resources.ap_")
[ -d "$BASEDIR/assets" ] && args+=(-A "$BASEDIR/assets")
[ ${#extra[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
echo "aapt ${args[*]}"
aapt "${args[@]}"
# Robolectric (binary resources) reads this from the test class path
CFG="$T/robolectric-config/com/android/tools"
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<EOP
android_merged_manifest=$BASEDIR/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOP
