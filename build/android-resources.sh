#!/usr/bin/env bash
# Does the Android part of the build that Maven has no plugin for: unpacks the AARs that
# maven-dependency-plugin copied to target/aars (classes onto the class path, resources for aapt)
# and runs Debian's aapt to generate R and target/resources.ap_.
# Usage: android-resources.sh <target dir> <generated R source dir>
set -euo pipefail
target=$1
gen=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$target/classes" "$target/test-aar-classes" "$gen"
res_args=()
packages=()
while IFS= read -r aar; do
    rel=${aar#"$target/aars/"}
    dir="$target/aar/${rel%.aar}"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Robolectric's own AARs (androidx.test) belong on the test class path only
    case "$rel" in
        androidx/test/*) classes="$target/test-aar-classes" ;;
        *) classes="$target/classes" ;;
    esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        # exit code 11: the jar has no META-INF to leave out
        [ -f "$jar" ] && { unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    case "$rel" in androidx/*) continue ;; esac
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # the project commits the data binding library's R itself
    if [ -s "$dir/R.txt" ] && [ "$package" != com.android.databinding.library ]; then
        packages+=("$package")
    fi
done < <(find "$target/aars" -name '*.aar' | sort)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    -J "$gen" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"
