#!/usr/bin/env bash
# Runs from the pom before compiling: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes in target/classes, links their resources and src/main/assets
# with Debian's aapt into target/app.apk, compiles R for the app and each library package, and
# tells Robolectric where the apk, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar/x" "$t/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/r" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for a in "$t"/aar/*.aar; do
  d=$t/aar/x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither android:lStar (API 31) nor the aapt2 form <id name=".."/>.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o ' package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/r" -F "$t/app.apk" --extra-packages "$extra"
# androidx.core's classes still read the lStar index under its android: name.
find "$t/r" -name R.java -exec sed -i '/ColorStateListItem_lStar *=/{p;s/_lStar/_android_lStar/}' {} +
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.taltavan.cdranalyzer
END
