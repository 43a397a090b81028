#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml). Unpacks the AARs that copy-dependencies left in
# target/aar and puts their classes on the class path, makes R and the resource apk with
# Debian's aapt, tells Robolectric where they are, and compiles the native library utilsjni.
# Argument: the JDK's home, for the JNI headers.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/jni"

res=() pkgs=()
for aar in $(cd "$t/aar" && find * -name '*.aar' | sort); do
    d=$t/aar-x/${aar%.aar}
    mkdir -p "$d"
    unzip -q -o "$t/aar/$aar" -d "$d"
    # androidx.test comes with Robolectric, for the tests alone
    case "$aar" in androidx/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=net.telsavel.electricmeter
EOF

gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" \
    -o "$t/jni/libutilsjni.so" src/main/jni/utilsjni.c
