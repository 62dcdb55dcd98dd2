#!/usr/bin/env bash
# Unpacks the AARs given as arguments into target/classes and makes R and target/res.apk with aapt.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar
rm -rf "$out" target/gen && mkdir -p "$out" target/classes target/gen
res=() pkgs=()
for aar in "$@"; do
  d="$out/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*'
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/gen -F target/res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
