#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin): unpacks the AAR libraries, compiles the app's and the
# libraries' resources with Debian's aapt, and writes what Robolectric and the tests read.
# Usage: tools/android-build.sh main|test   (run from the project root; works in target/)
set -euo pipefail
kind=$1
target=target
framework=/usr/share/android-framework-res/framework-res.apk
if [ "$kind" = main ]; then out=$target/classes; else out=$target/test-classes; fi
mkdir -p "$out" "$target/aar"

# Each AAR: its classes.jar and libs/*.jar go into the class output; main AARs also give their res/.
for aar in "$target"/aars/"$kind"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir"; mkdir -p "$dir/jars"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' 'module-info.class' -d "$out" 2>/dev/null || [ $? -eq 11 ]
  done
  if [ "$kind" = main ] && [ -d "$dir/res" ]; then
    # aapt 1 reads neither <id name="x"/> nor android:lStar (newer than Debian's framework-res).
    for f in "$dir"/res/values*/*.xml; do
      [ -f "$f" ] || continue
      sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' "$f"
    done
  fi
  touch "$dir/.done"
done

if [ "$kind" = main ]; then
  res_args=(-S src/main/res)
  packages=()
  for dir in "$target"/aar/*/; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -f "$dir/AndroidManifest.xml" ] && [ -d "$dir/res" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
  # Debian's framework-res predates android:dataExtractionRules (API 31): aapt reads a copy without it.
  mkdir -p "$target/aapt"
  sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
  gen=$target/generated-sources/r
  rm -rf "$gen"; mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    -J "$gen" -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
  # The app's own R.java is kept in the sources with its pinned ids (res/values/public.xml).
  rm -f "$gen/com/valmevia/dgost/android/R.java"
else
  config=$out/com/android/tools
  mkdir -p "$config"
  {
    echo "android_resource_apk=$PWD/$target/resources.ap_"
    echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
    echo "android_custom_package=com.valmevia.dgost.android"
  } > "$config/test_config.properties"
  # The Stay stand-in's TLS key and certificate, which the test JVM also trusts.
  if [ ! -f "$target/stay-stub.p12" ]; then
    keytool -genkeypair -keystore "$target/stay-stub.p12" -storetype PKCS12 -storepass changeit -keypass changeit \
      -alias stay -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=portal.example" \
      -ext "SAN=dns:portal.example,dns:primary.example,dns:mirror.example" >/dev/null 2>&1
  fi
fi
