#!/usr/bin/env bash
# Copies the app's Android libraries (android/aars/pom.xml), merges their classes into one jar installed in the
# local repository as com.cyriro.ceh:aar-classes:1 (kotlinc can't read .aar), and unpacks their res for aapt.sh.
# Run it again after changing the AAR list.
set -euo pipefail
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] && command -v unzip >/dev/null \
  || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res unzip; }
cd "$(dirname "$0")/aars"
rm -rf target
mvn -q -B dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=target/aar
mkdir -p target/classes target/unpacked
for f in target/aar/*.aar; do
  d=target/unpacked/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d target/classes -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
done
jar cf target/aar-classes.jar -C target/classes .
mvn -q -B install:install-file -Dfile=target/aar-classes.jar -DgroupId=com.cyriro.ceh -DartifactId=aar-classes \
  -Dversion=1 -Dpackaging=jar -DgeneratePom=true
