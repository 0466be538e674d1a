#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aar: their classes go to
# target/classes (test AARs to target/test-classes), their res/ to aapt, which writes R for the
# app and for each AAR's package, and the resource table target/app.ap_ that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
target=target
res_args=()
packages=()
for scope in main test; do
    if [ "$scope" = main ]; then classes=$target/classes; else classes=$target/test-classes; fi
    mkdir -p "$classes"
    for aar in "$target"/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$scope/$(basename "$aar" .aar)
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] || continue
            unzip -q -o "$jar" -x 'META-INF/*' -d "$classes" || [ $? = 11 ]
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p $target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $target/generated-sources/r -F $target/app.ap_
