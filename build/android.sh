#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, makes R with Debian's aapt and
# the resource APK that Robolectric reads, and builds stubs/native with gcc.
set -euo pipefail
FRAMEWORK_RES="${1:-/usr/share/android-framework-res/framework-res.apk}"
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native" "$T/aar-x"

resdirs=()
packages=()
for aar in "$T"/aar/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$T/aar-x/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    # androidx.test classes are for the tests only
    dest="$T/classes"
    case "$name" in monitor-*|espresso-*) dest="$T/test-classes" ;; esac
    if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.unpacked" ]; then
        unzip -q -o "$dir/classes.jar" -d "$dest"
        touch "$dir/.unpacked"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done

extra=$(IFS=:; echo "${packages[*]:-}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    ${extra:+--extra-packages "$extra"} \
    -J "$T/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${resdirs[@]}" "${assets[@]}" \
    -I "$FRAMEWORK_RES" \
    -F "$T/resources.ap_"

# native stand-ins (stubs/native/<name>.c -> lib<name>.so)
JH="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
for c in stubs/native/*.c; do
    [ -e "$c" ] || continue
    lib="$T/native/lib$(basename "$c" .c).so"
    if [ ! -f "$lib" ] || [ -n "$(find stubs/native -name '*.[ch]' -newer "$lib")" ]; then
        gcc -O2 -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o "$lib" "$c" -lm
    fi
done
