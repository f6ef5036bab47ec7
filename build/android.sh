#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here, run by exec-maven-plugin (generate-sources):
#  - the AARs' classes (and their libs/*.jar) into target/classes, so kotlinc, kapt, javac and surefire see them;
#  - play-services-gcm (Google's GCM client, InstanceID and GoogleCloudMessaging), which no registry here
#    serves: its stand-in's sources in stubs/gcm are compiled against the class path Maven passes as the
#    first argument (android-all) into target/classes, beside the AARs' classes: a library the app is built
#    and run with, not the app's own classes;
#  - resources: Debian's aapt2 compiles src/main/res and each AAR's res, links them against Debian's
#    framework-res.apk into target/res.apk and R classes for com.raltetec, com.alvolia.resources and
#    each library package (androidx.cardview keeps its committed R.java, its ids pinned by --stable-ids);
#  - Robolectric's test_config.properties pointing at the manifest and the linked resources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
aapt2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

# kapt's incremental caches and the classes of the last build (on kapt's class path) keep Hilt from
# generating its aggregated component again: start each build afresh
rm -rf "$target/generated-sources/kapt" "$target/kaptStubs" "$target/kotlin-ic" "$target/kapt-classes" "$target/classes" "$target/kotlin-classes"

mkdir -p "$target/classes" "$target/res-flat" "$target/generated-sources/r" "$base/src/main/assets"
extra=(com.alvolia.resources)
overlays=()
for file in "$target"/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar=$target/aar/$name
  [ -d "$aar" ] || { mkdir -p "$aar" && (cd "$aar" && unzip -qo "$file"); }
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/MANIFEST.MF' >/dev/null 2>&1 || true)
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' >/dev/null 2>&1 || true); done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    [ "$target/res-flat/$name.zip" -nt "$aar/res" ] || "$aapt2" compile --dir "$aar/res" -o "$target/res-flat/$name.zip"
    overlays+=(-R "$target/res-flat/$name.zip")
  fi
  [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && extra+=("$pkg")
done

javac --release 17 -nowarn -cp "${1:?the compile class path}" -d "$target/classes" $(find "$base/stubs/gcm" -name '*.java')

rm -f "$target/res-flat/app.zip"
"$aapt2" compile --dir "$base/src/main/res" -o "$target/res-flat/app.zip"

# androidx.cardview's committed R.java: its ids stay as they are
python3 - "$base/src/main/java/androidx/cardview/R.java" > "$target/stable-ids.txt" <<'PY'
import re, sys
kind = None
for line in open(sys.argv[1]):
    m = re.search(r'class (\w+) \{', line)
    if m: kind = m.group(1)
    m = re.search(r'int (\w+) = (0x[0-9a-f]+);', line)
    if m and kind != 'styleable':
        name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
        print(f'com.raltetec:{kind}/{name} = {m.group(2)}')
PY

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
"$aapt2" link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${overlays[@]}" -R "$target/res-flat/app.zip" -A "$base/src/main/assets" \
  --stable-ids "$target/stable-ids.txt" --java "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -o "$target/res.apk"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/res.apk
android_custom_package=com.raltetec
PROPS
