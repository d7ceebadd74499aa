#!/bin/sh
# Run by Maven before compiling. Unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path, then has Debian's aapt compile the app's, Capacitor's and the AARs'
# resources into target/resources.apk and write each library's R class. The app's own R is
# src/main/java/kr/allerix/alight/R.java, so the one aapt writes for it is dropped.
set -e
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/generated-sources/r"
res="-S src/main/res -S $CAP/res"
packages=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
    d="$T/aar-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    if [ -d "$d/res" ]; then
        # Debian's aapt (Android 10) does not know the <id> tag of newer values files.
        find "$d/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res="$res -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A "$CAP/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$packages" -F "$T/resources.apk"
rm "$T/generated-sources/r/kr/allerix/alight/R.java"
