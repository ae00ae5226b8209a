#!/usr/bin/env bash
# Unpacks the support library's aars (copied to target/aar by maven-dependency-plugin): their classes go to
# target/classes (the test-only androidx.test aars stay beside theirs: surefire reads monitor's), their res/ folders are merged by aapt,
# which makes R with final ids and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/res"
res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    name=${name%-*}
    dir="$T/aar/$name"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    case "$name" in monitor|espresso-*) continue;; esac
    if [ -f "$dir/classes.jar" ]; then
        (cd "$T/classes" && unzip -q -o "../aar/$name/classes.jar")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" \
    -F "$T/res/resources.ap_" \
    --extra-packages "$extra"
