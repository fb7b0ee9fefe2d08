#!/usr/bin/env bash
# Run by the Maven build (pom.xml, generate-sources): unpacks the AARs that Maven lists, gathers
# their classes for the class path (test-only AARs apart), and runs aapt over the app's resources
# and theirs: the R sources, the resource apk and Robolectric's test config.
# Arguments: the output folder, the compile-scope AARs, the test-scope AARs (path lists).
set -euo pipefail
out=$1 main=$2 test=$3
rm -rf "$out"
mkdir -p "$out/classes" "$out/test-classes" "$out/r" "$out/config/com/android/tools"
res=() pkgs=() n=0
declare -A seen
IFS=: read -ra mains <<< "$main"
IFS=: read -ra tests <<< "$test"
for aar in "${mains[@]}" "${tests[@]}"; do
    [ -n "$aar" ] && [ -z "${seen[$aar]:-}" ] || continue
    seen[$aar]=1
    classes=$out/classes
    case ":$main:" in *":$aar:"*) ;; *) classes=$out/test-classes ;; esac
    # Each to a folder of its own: two AARs may share a file name (runtime-1.1.1.aar).
    n=$((n + 1)); dir=$out/x/$n
    python3 -m zipfile -e "$aar" "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then python3 -m zipfile -e "$jar" "$classes"; fi
    done
    if [ "$classes" = "$out/classes" ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/r" -F "$out/resources.apk" \
    --extra-packages "$extra"
cat > "$out/config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=com.pelnenix.mpo.smartds
EOF
