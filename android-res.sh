#!/bin/bash
# Run by Maven (generate-sources): $1 = basedir, $2 = target dir, $3 = edition (src/$3/res, where it
# exists, overrides the app's resources). Reads target/aar/{main,test}.list.
set -euo pipefail
base=$1 target=$2 aar=$2/aar gen=$2/generated-sources/r
rm -rf "$aar/x" "$aar/classes-main" "$aar/classes-test" "$gen"
mkdir -p "$aar/x" "$aar/classes-main" "$aar/classes-test" "$gen" "$target/test-classes/com/android/tools"
res=(-S "$base/src/main/res")        # aapt v1: first -S wins: edition, app, then AARs in Maven's order
[ -d "$base/src/$3/res" ] && res=(-S "$base/src/$3/res" "${res[@]}")
pkgs=()
for scope in main test; do
  for f in $(tr ':' '\n' < "$aar/$scope.list"); do
    d=$aar/x/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$aar/classes-$scope"; done
    [ "$scope" = main ] || continue
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    # aapt v1 lacks aapt2's <id name=".."/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  done
done
# androidx.core >= 1.7 declares android:lStar (API 31), unknown to the API-29 framework-res.apk:
# a stub "android" package with just that attr, at its public ID (android.R.attr.lStar = 0x01010647).
stub=$aar/android-stub
mkdir -p "$stub/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$stub/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$stub/res/values/attrs.xml"
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub.apk"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$stub.apk" "${res[@]}" \
  -J "$gen" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -F "$target/resources.ap_" 2> "$aar/aapt.log" || { cat "$aar/aapt.log" >&2; exit 1; }
grep -v '^ResourceType W' "$aar/aapt.log" >&2 || true   # the stub makes aapt warn about entry counts
printf '%s\n' "android_merged_manifest=$base/src/main/AndroidManifest.xml" \
  "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
