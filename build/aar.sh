#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to target/classes,
# their res/ to aapt, which packages them with the app's own and writes the R classes of their packages.
set -e
cd target
res=(); pkgs=()
for aar in aar/*.aar; do
  d=${aar%.aar}; rm -rf $d; unzip -q $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -q -o $jar -d classes -x 'META-INF/*'; done
  [ -d $d/res ] && res+=(-S $d/res) && pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
# framework-res is API 29 and aapt 1 older than two of the libraries' values files: mend the copies.
sed -i -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/' -e '/"android:lStar"/d' aar/*/res/values/values.xml
rm -rf r; mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res "${res[@]}" --extra-packages $(IFS=:; echo "${pkgs[*]}") -J r -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
mkdir -p classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=live.afntv.app\n' \
  "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/resources.ap_" > classes/com/android/tools/test_config.properties
