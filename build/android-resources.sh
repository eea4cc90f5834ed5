#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the support library AARs (their classes into
# target/classes), runs Debian's aapt to make com.phoenixp2p.R, the libraries' R classes and the
# resource apk, and writes the config that tells Robolectric where the manifest and the apk are.
set -e
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-libs $t/test-classes/com/android/tools
res=()
pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*'
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# Robolectric's androidx.test:monitor is an AAR too: its classes go on the test class path only.
for a in $t/test-aars/monitor-*.aar; do
  unzip -qo -j "$a" classes.jar -d $t/test-libs && mv $t/test-libs/classes.jar $t/test-libs/monitor.jar
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_custom_package=com.phoenixp2p
EOF
