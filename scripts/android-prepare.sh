#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aar/{main,test}: their classes go into
# target/classes (main) and target/test-classes (test), the one folder each class path already has.
# Then links src/main/res with every AAR's res/ through Debian's aapt (v1): R.java for this package
# and for each AAR package that has resources, and target/resources.ap_ for Robolectric.
set -euo pipefail
target=$1
framework=$2
project=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        # An AAR of the main scope is also copied for the test scope: unpack it once.
        [ "$scope" = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
        dir=$unpacked/$name
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            # aapt v1 fixes: <id name="x"/> items, format= on android: attrs in styleables,
            # and forward @id/ references in layouts and other non-values XML.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i 's#"@id/#"@+id/#g' {} +
            res_args+=(-S "$dir/res")
        fi
        if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$project/src/main/assets" ] && assets=(-A "$project/src/main/assets")
aapt package -f -m --auto-add-overlay \
    -M "$project/src/main/AndroidManifest.xml" \
    -S "$project/src/main/res" "${res_args[@]}" \
    "${assets[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
