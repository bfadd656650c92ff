#!/bin/bash
# Unpacks each AAR (its classes go into target/classes, where javac and the tests find them), then
# links the app's and each AAR's resources with Debian's aapt into R (the app's and each library
# package's) and into the resource package that Robolectric reads.
set -e
cd "$(dirname "$0")"
res=()
pkgs=(com.talrimex.connect)
for file in target/aars/*.aar target/aars/test/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || unzip -q -o "$file" -d "$aar"
done
for file in target/aars/*.aar; do
    aar=${file%.aar}
    unzip -q -o "$aar/classes.jar" -d target/classes
    if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app keeps its own copy of the Manifest class in src/main/java.
rm -f target/generated-sources/r/com/norvizo/whitemerakcomic/Manifest.java
