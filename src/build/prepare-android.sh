#!/usr/bin/env bash
# Build step run by Maven (generate-sources): fetches Capacitor's Android library from npm,
# unpacks the AndroidX and Cordova AARs, puts their classes into target/classes and links every
# resource with Debian's aapt into target/aapt/resources.ap_ plus the libraries' R classes.
# Arguments: the Capacitor version, then the AAR files joined by ':'.
set -euo pipefail
cd "$(dirname "$0")/../.."
version=$1
IFS=: read -r -a aars <<< "$2"
target=target

if [ ! -d "$target/capacitor/package/capacitor" ]; then
  mkdir -p "$target/capacitor"
  (cd "$target/capacitor" && npm pack "@capacitor/android@$version" --silent >/dev/null && tar xzf "capacitor-android-$version.tgz")
fi

mkdir -p "$target/classes" "$target/aapt" "$target/generated-sources/r"
res=(-S src/main/res -S "$target/capacitor/package/capacitor/src/main/res")
for aar in "${aars[@]}"; do
  name=$(basename "$(dirname "$(dirname "$aar")")")
  dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr format="float" name="android_lStar"/>#g' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
done

aapt package -f -m --non-constant-id --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" \
  -A "$target/capacitor/package/capacitor/src/main/assets" \
  -J "$target/generated-sources/r" \
  --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
  -F "$target/aapt/resources.ap_"
