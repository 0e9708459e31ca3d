#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes or target/test-classes) and runs
# Debian's aapt on the app's resources and theirs: R classes into target/generated-sources/r,
# compiled resources into target/resources.ap_ (which Robolectric reads).
#   $1 project dir  $2 target dir  $3 framework-res.apk  $4 value of R.string.monuv_host
set -euo pipefail
base=$1 target=$2 framework=$3 host=$4
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_dirs=()
explode() { # $1 aar, $2 classes folder
  local dir=$unpacked/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$2"
  for jar in "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -q -o "$jar" -d "$2"; done
  [[ -d $dir/res ]] && res_dirs+=(-S "$dir/res")
  return 0
}
for aar in "$target"/aars/*.aar; do explode "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do [[ -f $aar ]] && explode "$aar" "$target/test-classes"; done

# The cloud service's address is a build setting: it is written as a resource overlay.
gen=$target/generated-res/values
mkdir -p "$gen"
host_xml=${host//&/&amp;}
cat > "$gen/monuv_host.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <string name="monuv_host" translatable="false">$host_xml</string>
</resources>
XML

packages=android.support.compat:android.support.coordinatorlayout:android.support.design
packages+=:android.support.mediacompat:android.support.transition:android.support.v7.appcompat
packages+=:android.support.v7.cardview:android.support.v7.recyclerview
packages+=:com.rengwuxian.materialedittext:me.drakeet.materialdialog

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -S "$base/src/main/res" -S "$target/generated-res" "${res_dirs[@]}" \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
