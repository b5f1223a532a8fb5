#!/usr/bin/env bash
# Does here what Gradle's Android plugin does: puts the AARs' classes on the class path, links all
# resources with Debian's aapt into target/resources.apk (assets included), writes the libraries'
# R classes, and tells Robolectric where the manifest and the APK are.
set -euo pipefail
t=target; cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/classes $t/aar $t/assets $t/generated-sources/r $t/lstar/res/values $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res); pkgs=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  [ -d "$d/res" ] || continue
  # aapt v1 does not know the <id name="…"/> shorthand.
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res"); pkgs+=:$(sed -nE 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
# androidx.core needs android:lStar, which Debian's (API 29) framework-res lacks: a tiny "android" with it.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
cp -r src/main/assets/. $cap/assets/. stubs/assets/. $t/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -I $t/lstar.apk "${res[@]}" -A $t/assets --extra-packages "$pkgs" -m -J $t/generated-sources/r -F $t/resources.apk 2> >(grep -v "ResourceType W" >&2)
rm -r $t/generated-sources/r/com/lorlevia  # the app's own R.java stays as it is in src
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.lorlevia.oss
END
