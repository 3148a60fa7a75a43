#!/usr/bin/env bash
# Maven's Android step: unpacks the AARs that maven-dependency-plugin copied into target/aars onto the
# class paths (main ones into target/classes, test-only ones into target/test-classes), then makes the
# libraries' R classes and target/resources.ap_ with Debian's aapt, and tells Robolectric where they are.
# The app's own R class is src/main/java/com/melmenix/dinoxwear/R.java (res/values/public.xml pins its ids).
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
stamp=$t/resources.ap_
if [ -f "$stamp" ] && [ -d $t/classes/androidx ] &&
   [ -z "$(find pom.xml build src/main/res src/main/AndroidManifest.xml -newer "$stamp")" ]; then
  exit 0
fi
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
res=()
packages=()
for aar in $t/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  out=$t/test-classes
  [ -f "$t/aars/main/$name.aar" ] && out=$t/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = $t/classes ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 reads neither <id name=".."/> nor API 31's android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done
aapt package -f -m --auto-add-overlay -J $t/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -F "$stamp.tmp" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm $t/r/com/melmenix/dinoxwear/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
mv "$stamp.tmp" "$stamp"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$stamp
android_custom_package=com.melmenix.dinoxwear
PROPS
