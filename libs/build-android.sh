#!/usr/bin/env bash
# What Maven can't do for an Android app: unpacks each AAR's classes (and libs/*.jar), links the app's
# resources with the AARs' through Debian's aapt2 (from the aapt package; aapt v1 can't give anim the type
# id 0x01 that the pinned anim ids need): R.java for every package, plus the resource apk that
# Robolectric reads. Then compiles the R classes and writes Robolectric's test_config.properties.
# Args: <target dir> <src/main dir>
set -euo pipefail
T=$1; MAIN=$(cd "$2" && pwd)
D=$T/deps; U=$T/aar; GEN=$T/gen; C=$T/classes
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AAPT2=/usr/lib/android-sdk/build-tools/debian/aapt2
rm -rf "$U" "$GEN" "$T/flat"; mkdir -p "$U" "$GEN" "$C" "$T/flat"
ANDROID=$(ls "$D"/org.robolectric.android-all-*.jar)
NOMETA=(-x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA')
RES=(); PKGS=()
for a in "$D"/*.aar; do
  n=$(basename "$a" .aar); mkdir -p "$U/$n"; unzip -qo "$a" -d "$U/$n"
  [ -f "$U/$n/classes.jar" ] && unzip -qo "$U/$n/classes.jar" -d "$C" "${NOMETA[@]}"
  for j in "$U/$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$C" "${NOMETA[@]}"; done
  case $n in *places*) continue;; esac   # its res needs a newer aapt; its classes are enough
  if [ -d "$U/$n/res" ] && [ -n "$(ls -A "$U/$n/res")" ]; then
    "$AAPT2" compile --dir "$U/$n/res" -o "$T/flat/$n.zip"
    RES+=(-R "$T/flat/$n.zip")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$U/$n/AndroidManifest.xml" | head -1)")
  fi
done
for j in "$D"/*.jar; do
  case $j in *android-all*) ;; *) unzip -qo "$j" -d "$C" "${NOMETA[@]}";; esac
done
ASSETS=()
[ -d "$MAIN/assets" ] && ASSETS=(-A "$MAIN/assets")
"$AAPT2" compile --dir "$MAIN/res" -o "$T/flat/app.zip"
"$AAPT2" link --auto-add-overlay --manifest "$MAIN/AndroidManifest.xml" "${RES[@]}" -R "$T/flat/app.zip" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -I "$FRAMEWORK" "${ASSETS[@]}" --java "$GEN" -o "$T/resources.ap_"
javac -nowarn -encoding UTF-8 --release 8 -cp "$ANDROID" -d "$C" $(find "$GEN" -name R.java)
mkdir -p "$C/com/android/tools"
cat > "$C/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MAIN/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$MAIN/assets
android_custom_package=it.fenvivo.generic
PROPS
