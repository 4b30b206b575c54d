#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# compile path (target/classes) and runs aapt once over the SDK's resources and theirs: R for
# com.lanravo and for each AAR's package, and target/resources.ap_ for Robolectric.
# With a third and fourth argument (a host app's manifest and res folder, as the example gives),
# the SDK's manifest is merged into the app's, as an Android build merges a library's.
set -e
base="$1"; target="$2"; app_manifest="$3"; app_res="$4"
aars="$target/aars"; out="$target/aars-unpacked"
rm -rf "$out"; mkdir -p "$out" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=(); packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$out/$name"
  if [ -f "$out/$name/classes.jar" ]; then
    unzip -q -o "$out/$name/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  case "$name" in androidx.*) continue ;; esac
  if [ -d "$out/$name/res" ] && [ -n "$(ls -A "$out/$name/res")" ]; then
    res_args+=(-S "$out/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$base/src/main/assets"
# Assets that only tests read (a host game's own files, e.g. its music) join the test .ap_.
test_assets=(); [ -d "$base/src/test/assets" ] && test_assets=(-A "$base/src/test/assets")
manifest="$target/app/AndroidManifest.xml"; app_args=(); mkdir -p "$target/app"
if [ -z "$app_manifest" ]; then
  # The SDK alone: its own package stands for the host's in its placeholders.
  sed 's/\${applicationId}/com.lanravo/g' "$base/src/main/AndroidManifest.xml" > "$manifest"
else
  python3 - "$base/src/main/AndroidManifest.xml" "$app_manifest" "$manifest" <<'PY'
import sys, xml.etree.ElementTree as ET
ET.register_namespace('android', 'http://schemas.android.com/apk/res/android')
app = ET.parse(sys.argv[2]); root = app.getroot()
# The SDK's manifest placeholder, filled from the game's id as a host build's placeholders are.
key = '{http://schemas.android.com/apk/res/android}'
game_id = [m.get(key + 'value') for m in root.iter('meta-data') if m.get(key + 'name') == 'lanravo_game_id']
lib = ET.fromstring(open(sys.argv[1]).read().replace('${lanravoGameId}', (game_id or [''])[0])
                    .replace('${applicationId}', root.get('package')))
for child in lib:
    if child.tag == 'application':
        root.find('application').extend(list(child))
    elif child.tag != 'uses-sdk':
        root.append(child)
app.write(sys.argv[3], encoding='utf-8', xml_declaration=True)
PY
  app_args=(-S "$app_res"); packages+=(com.lanravo)
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$manifest" ${app_args[@]+"${app_args[@]}"} -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" ${test_assets[@]+"${test_assets[@]}"} -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.lanravo
PROPS
