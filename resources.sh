#!/bin/sh
# Resource step of the build (run by Maven in generate-resources): Debian's aapt2 compiles and links
# src/main/res, keeping the ids of the tracked R.java, and tells Robolectric where the result is.
set -e
cd "$(dirname "$0")"
out=target/res
mkdir -p $out target/test-classes/com/android/tools
awk '/static final class/ { type = $5 }
     type != "styleable" && /static final int / { split($5, kv, "="); sub(/;.*/, "", kv[2]);
       print "com.AlraRia.Tablet:" type "/" kv[1] " = " kv[2] }' \
  src/main/java/com/AlraRia/Tablet/R.java > $out/ids.txt
rm -f $out/res.zip
aapt2 compile --dir src/main/res -o $out/res.zip
aapt2 link -o $out/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --stable-ids $out/ids.txt $out/res.zip
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.AlraRia.Tablet
PROPS
cd target/aar && [ classes.jar -nt monitor.aar ] || { jar xf monitor.aar classes.jar && touch classes.jar; }
