#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs Maven copied into $1, puts their classes on the
# class path ($2), and runs aapt over the app's resources and theirs: R.java into $3, the resource
# package that Robolectric loads into $4. $5 (optional) holds unpacked apklibs, one folder each: their
# res/ goes to aapt too, and R.java is made for their packages (their sources are compiled as-is).
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4 apklibs=${5:-}
mkdir -p "$classes" "$rdir"
res=() pkgs=(com.obvovan.mfc.edittor com.obvovan.sdk.pdflocal)
for f in "$aars"/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -q "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$classes"; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
for d in ${apklibs:+"$apklibs"/*}; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rdir" -F "$apk" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
