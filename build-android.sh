#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AARs that Maven copied, rewrites their res for
# Android 10's aapt (v1), puts their classes on the class path, and runs aapt once to write R for the app and
# every library package and the resource apk that Robolectric reads.
set -euo pipefail
base=$1; target=$2
cd "$target"
mkdir -p unpacked classes test-classes generated-sources/r
for kind in aar test-aar; do
  out=classes; [ "$kind" = test-aar ] && out=test-classes
  for f in "$kind"/*.aar; do
    [ -f "$f" ] || continue
    d=unpacked/$kind/$(basename "$f" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*'
    done
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"#\1#g' \
        -e 's#(<attr[^>]*) format="[^"]*"([^>]*name="android:[^"]*")#\1\2#g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    fi
  done
done
res=(-S "$base/src/main/res"); pkgs=()
for d in unpacked/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
