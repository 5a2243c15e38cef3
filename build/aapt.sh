#!/usr/bin/env bash
# Unpacks each AAR (Maven puts none on a class path): its classes go into the output folder, the
# test AARs' into the test output folder. Then links the app's res/ with the AARs' res/ in one aapt
# call: R for the app and for each support package, and the resource package Robolectric loads.
# Usage: aapt.sh <src/main> <AAR dir with main/ and test/> <classes> <test-classes> <R dir> <resources.ap_>
set -euo pipefail
main=$1 aars=$2 classes=$3 testClasses=$4 gen=$5 out=$6
args=() packages=()
for kind in main test; do
  for aar in "$aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    target=$classes; [ $kind = test ] && target=$testClasses
    mkdir -p "$target"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target"
    [ $kind = main ] && [ -s "$dir/R.txt" ] || continue
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
done
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" \
  ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$out"
