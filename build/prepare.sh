#!/usr/bin/env bash
# Prepares the Android parts of the Maven build (run by exec-maven-plugin at initialize):
# unpacks the support library and other AARs, puts their classes on the class path, makes R
# with Debian's aapt, writes Robolectric's test_config.properties and the stub server's TLS key.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
target="${1:-$base/target}"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" \
         "$target/generated-sources/r" "$target/stub-server" "$target/assets"

res_args=()
packages=()
for aar in "$target"/aar-files/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
    fi
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$dir/classes.jar")
    fi
    for lib in "$dir"/libs/*.jar; do
        [ -f "$lib" ] && (cd "$target/classes" && jar xf "$lib")
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    [ -n "$pkg" ] && packages+=("$pkg")
done
rm -rf "$target/classes/META-INF"
packages+=(com.selnenia.fcmlibrary com.obtalia.reloaded)
extra="$(IFS=:; echo "${packages[*]}")"

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$target/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"
# the app keeps its own Manifest class (src/main/java), which aapt would write again
rm -f "$target/generated-sources/r/com/selnenia/yoneighbor/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.selnenia.yoneighbor
PROPS

# TLS key of the replacement server (stubs/server) and the trust store that lets the app trust it
keys="$target/stub-server"
if [ ! -f "$keys/truststore.p12" ]; then
    rm -f "$keys"/*
    keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias server \
        -dname CN=api.rental-app.example -ext SAN=dns:api.rental-app.example,ip:127.0.0.1 \
        -keystore "$keys/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias server -keystore "$keys/server.p12" -storepass changeit -file "$keys/server.cer"
    keytool -importcert -noprompt -alias server -file "$keys/server.cer" \
        -keystore "$keys/truststore.p12" -storetype PKCS12 -storepass changeit
fi
