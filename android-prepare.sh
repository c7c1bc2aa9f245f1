#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar, generates R with Debian's aapt
# (API 29 framework) and writes Robolectric's test config. Called by the pom in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
T=target
X=$T/aar-x
rm -rf "$X"; mkdir -p "$X" $T/classes $T/test-classes $T/generated-sources/r $T/test-config/com/android/tools
res_args=() packages=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e "$T/aar/main/$name.aar" ] && continue
    d=$X/$name
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    [ -d "$d/res" ] || continue
    # aapt1 on API 29 rejects some newer resource forms: adapt the unpacked copies.
    for dir in "$d"/res/*-v*; do
      n=${dir##*-v}
      [[ $n =~ ^[0-9]+$ ]] && (( n > 29 )) && rm -rf "$dir"
    done
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # ids used as @id/x before a later layout declares them with @+id/x
    used=$(grep -rhoE '@id/[A-Za-z0-9_]+' "$d"/res/layout* 2>/dev/null | sed 's#@id/##' | sort -u || true)
    if [ -n "$used" ]; then
      mkdir -p "$d/res/values"
      { echo '<resources>'; for id in $used; do
          grep -rqE "(type=\"id\" name=\"$id\"|name=\"$id\" type=\"id\")" "$d"/res/values* || echo "<item type=\"id\" name=\"$id\"/>"
        done; echo '</resources>'; } > "$d/res/values/zz_forward_ids.xml"
    fi
    res_args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
for out in $T/classes $T/test-classes; do
  rm -rf "$out/META-INF/MANIFEST.MF" "$out/module-info.class" "$out/META-INF/versions"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=kr.gartelin.kepi
PROPS
