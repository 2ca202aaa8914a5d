#!/usr/bin/env bash
# Links the app's resources with the AARs' through Debian's aapt, puts the AARs' classes on the class
# path and tells Robolectric where the linked resources are. Run by Maven in generate-sources.
set -euo pipefail
aars=$1
target=target
out=$target/aar
gen=$target/generated-r
mkdir -p "$out" "$gen" $target/classes $target/test-classes/com/android/tools
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $target/classes
    if [ -d "$dir/res" ]; then
      # aapt 1 reads neither <id name=...> nor the attribute android:lStar of newer platforms.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F $target/resources.ap_ -J "$gen"
# The hand-written R.java of the app stays; public.xml keeps its ids.
rm -f "$gen/com/evrivo/kruvasan/R.java"
find "$gen" -name R.java > $target/r-sources.txt
javac -nowarn -d $target/classes @$target/r-sources.txt
cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.evrivo.kruvasan
PROPS
