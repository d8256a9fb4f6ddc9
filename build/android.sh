#!/usr/bin/env bash
# Run by Maven before compiling. Unpacks the AndroidX AARs that Maven copied to target/aar (their
# classes into target/classes, the test-only ones into target/test-classes), links their resources
# with the app's manifest through Debian's aapt into R classes and a resources APK, and points
# Robolectric at that APK.
set -euo pipefail
T=target
rm -rf $T/aar/x $T/r
mkdir -p $T/aar/x $T/r $T/classes $T/test-classes/com/android/tools
res=(); pkgs=()
for aar in $T/aar/all/*.aar; do
    n=$(basename "$aar" .aar); d=$T/aar/x/$n
    unzip -qo "$aar" -d "$d"
    out=$T/test-classes; [ -e "$T/aar/main/$n.aar" ] && out=$T/classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ -d "$d/res" ]; then
        # aapt reads no <id name="x"/>, and framework-res (API 29) lacks API 31's android:lStar.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J $T/r -F $T/vanta.apk
javac -nowarn --release 17 -d $T/classes $(find $T/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/vanta.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galtara.vanta.hub
P
