#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes; then builds the
# resource package and R classes with Debian's aapt, for the app (constant ids: the code switches on
# them) and for each AAR that has resources.
set -e
cd "$(dirname "$0")"
classes=target/classes; out=target/generated-sources/r; mkdir -p "$classes" "$out"
args=(); pkgs=()
for f in target/aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$f")")
  (cd "$classes" && jar xf "../../$d/classes.jar")
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$classes" && jar xf "../../$j"); done
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
rm -rf "$classes/META-INF"
mkdir -p target/test-classes
for f in target/test-aar/*.aar; do [ -f "$f" ] && (cd target/test-classes && unzip -p "../../$f" classes.jar > ../aar-test-classes.jar && jar xf ../aar-test-classes.jar); done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk -J "$out" -F target/resources.ap_
