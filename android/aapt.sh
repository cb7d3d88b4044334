#!/usr/bin/env bash
# Makes R (package com.cyriro.ceh and each library's package) and target/resources.ap_ with Debian's aapt,
# from src/main/res, src/main/assets and the res of the libraries that setup.sh unpacked.
set -euo pipefail
cd "$(dirname "$0")/.."
libs=(); pkgs=()
for d in android/aars/target/unpacked/*; do
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  case "$d" in *support-*-27*) continue ;; esac   # support 27's attrs clash with androidx core's
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && libs+=(-S "$d/res")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --custom-package com.cyriro.ceh --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
