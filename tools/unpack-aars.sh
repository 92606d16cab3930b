#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar: their classes go into
# target/classes, their res into aapt, which makes R for the app and each library package and the
# resource package (target/minhasnotas.ap_) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/aar-unpacked" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res_args=(); pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$t/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
  fi
  # AndroidX's res repeat the support library's attributes under other formats: their classes
  # come in, their R is made from the support library's res.
  case "$name" in androidx.*) ;; *)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi ;;
  esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
rm -rf "$t/classes/META-INF"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/minhasnotas.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/minhasnotas.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=br.com.melrera.minhasnotas
PROPS
