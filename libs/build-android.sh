#!/usr/bin/env bash
# What Maven can't do for an Android app: unpacks each AAR's classes (and libs/*.jar), links the app's
# resources with the AARs' through Debian's aapt (R.java for every package, plus the resource apk that
# Robolectric reads), compiles the R classes and writes Robolectric's test_config.properties.
# Args: <target dir> <src/main dir>
set -euo pipefail
T=$1; MAIN=$(cd "$2" && pwd)
D=$T/deps; U=$T/aar; GEN=$T/gen; C=$T/classes
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$U" "$GEN"; mkdir -p "$U" "$GEN" "$C"
ANDROID=$(ls "$D"/org.robolectric.android-all-*.jar)
NOMETA=(-x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA')
RES=(); PKGS=()
for a in "$D"/*.aar; do
  n=$(basename "$a" .aar); mkdir -p "$U/$n"; unzip -qo "$a" -d "$U/$n"
  [ -f "$U/$n/classes.jar" ] && unzip -qo "$U/$n/classes.jar" -d "$C" "${NOMETA[@]}"
  for j in "$U/$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$C" "${NOMETA[@]}"; done
  case $n in *places*) continue;; esac   # its res needs a newer aapt; its classes are enough
  if [ -d "$U/$n/res" ] && [ -n "$(ls -A "$U/$n/res")" ]; then
    RES+=(-S "$U/$n/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$U/$n/AndroidManifest.xml" | head -1)")
  fi
done
for j in "$D"/*.jar; do
  case $j in *android-all*) ;; *) unzip -qo "$j" -d "$C" "${NOMETA[@]}";; esac
done
ASSETS=()
[ -d "$MAIN/assets" ] && ASSETS=(-A "$MAIN/assets")
aapt package -f -m --auto-add-overlay -M "$MAIN/AndroidManifest.xml" -S "$MAIN/res" "${RES[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -I "$FRAMEWORK" "${ASSETS[@]}" -J "$GEN" -F "$T/resources.ap_"
javac -nowarn -encoding UTF-8 --release 8 -cp "$ANDROID" -d "$C" $(find "$GEN" -name R.java)
mkdir -p "$C/com/android/tools"
cat > "$C/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MAIN/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$MAIN/assets
android_custom_package=it.fenvivo.generic
PROPS
