#!/bin/bash
# Called by exec-maven-plugin in generate-sources (cwd = project basedir).
# Unpacks AARs copied by maven-dependency-plugin, merges their classes into
# target/classes, links all res/ with aapt (API 29 framework), generates R.java for
# the app + every AAR package + kr.co.fenlera.common, writes Robolectric's test_config.
set -euo pipefail
B=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=kr.co.undress.magicapp
EXTRA_PKGS_FIXED=kr.co.fenlera.common
X=$B/aar-x; GEN=$B/generated-sources/r
rm -rf "$X" "$GEN" "$B/aars.txt"; mkdir -p "$X" "$GEN" "$B/classes" "$B/test-classes/com/android/tools"

res_args=(); pkgs=()
for aar in "$B"/aars/*.aar; do
  d="$X/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$B/classes"; fi
  done
  # aapt2-only syntax in AAR values -> aapt1 syntax: <id name="x"/> => <item type="id" name="x"/>
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && pkgs+=("$pkg")
  echo "$(basename "$aar") pkg=$pkg res=$([ -d "$d/res" ] && echo yes || echo no)" >> "$B/aars.txt"
done
# Glide 3.7.0 references android.support.v4.app.*: rewrite to androidx.fragment.app.* into target/classes
# (target/classes precedes the original glide jar on both compile and test class paths)
J=$B/jetify
java -cp "$(ls $J/asm-[0-9]*.jar):$(ls $J/asm-commons-*.jar):$(ls $J/asm-tree-*.jar)" tools/Jetify.java "$(ls $J/glide-*.jar)" "$B/classes"

extra=$(printf '%s\n' "${pkgs[@]}" "$EXTRA_PKGS_FIXED" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$B/resources.ap_"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$B/resources.ap_
android_custom_package=$APP_PKG
PROPS
