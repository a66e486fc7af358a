#!/usr/bin/env bash
# Does for Maven what it can't do for Android: unpacks the AARs copied to target/aar, puts their
# classes in target/classes where javac and the tests see them, and runs Debian's aapt over the
# app's and the libraries' resources to make the R classes (target/generated-sources/r) and the
# resources package that Robolectric loads (target/resources.ap_).
# Usage: build/android.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
unpacked=target/aar-unpacked
rm -rf "$unpacked"
mkdir -p "$unpacked" target/classes target/generated-sources/r
library_res=()
packages=()
for aar in target/aar/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qqo "$jar" -d target/classes
        fi
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt1 knows no <id> tag, and no format= on android: attrs in styleables
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        library_res+=(-S "$dir/res")
    elif [ ! -s "$dir/R.txt" ]; then
        continue
    fi
    # library bytecode reads the R class of its own package, even with only an R.txt
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${library_res[@]}" \
    -I "$1" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
