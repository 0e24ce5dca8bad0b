#!/bin/sh
# Makes R.java for the app and its libraries, and the resource table Robolectric reads, with Debian's aapt.
# Maven calls it at generate-sources, after libs/pom.xml has unpacked the AARs into libs/target/aar.
set -e
cd "$(dirname "$0")/.."
aars=libs/target/aar
# This aapt reads <id name="x"/> as an error: rewrite such lines in the unpacked copies.
for f in $aars/*/res/values/values.xml; do
  sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$f"
done
libs=""
for d in $aars/*/res; do libs="$libs -S $d"; done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $libs -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "$1"
