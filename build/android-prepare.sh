#!/usr/bin/env bash
# Android build steps Maven cannot do by itself. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin has copied the AARs to target/aars/{main,test}.
#  1. unpack every AAR; put classes.jar (+ libs/*.jar) contents into target/classes (main AARs)
#     or target/test-classes (test-only AARs), so they are on the compile/test class path;
#  2. compile app res + library res with aapt v1 -> target/android/resources.ap_ and R.java
#     for the app package and every library package (target/generated-sources/r), plus BuildConfig;
#  3. write com/android/tools/test_config.properties for Robolectric;
#  4. make the stub servers' TLS key and trust store, and the hosts file that points the
#     service's host names at this machine (used by tests and the start runner only).
# Usage: android-prepare.sh <basedir> <app-package> <framework-res.apk> <android-all.jar> [is-tv: true|false]
set -euo pipefail
command -v aapt >/dev/null && [ -f "$3" ] || { echo "android-prepare: need Debian packages aapt and android-framework-res" >&2; exit 1; }
BASE=$(cd "$1" && pwd); PKG=$2; FRAMEWORK=$3; ANDROID_ALL=$4; IS_TV=${5:-false}
T=$BASE/target; OUT=$T/android; GEN=$T/generated-sources/r
rm -rf "$T/aar" "$OUT" "$GEN"; mkdir -p "$T/aar" "$OUT" "$GEN" "$T/classes" "$T/test-classes"

# unzip is much faster than the JDK's jar tool (one JVM start per archive); either works
if command -v unzip >/dev/null; then x() { unzip -q -o "$1" -d "$2"; }; else x() { (cd "$2" && jar xf "$1"); }; fi

RES_ARGS=(); EXTRA_PKGS=()
for scope in main test; do
  [ -d "$T/aars/$scope" ] || continue
  [ $scope = main ] && dest=$T/classes || dest=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    d=$T/aar/$(basename "$aar" .aar); mkdir -p "$d"
    x "$aar" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then x "$j" "$dest"; fi
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
    if [ $scope = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 does not know aapt2's <id name="x"/> shorthand
      find "$d/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      RES_ARGS+=(-S "$d/res")
      p=$(grep -o -m1 -E '[[:space:]]package="[^"]+"' "$d/AndroidManifest.xml" | cut -d'"' -f2 || true)
      if [ -n "$p" ]; then EXTRA_PKGS+=("$p"); fi
    fi
  done
done

# Debian's framework-res.apk is API 29. Libraries reference newer framework attrs (androidx.core:
# android:lStar, API 31). Build a shim "android" package (-x => package id 0x01) that declares every
# framework attr newer than that apk, with its real id taken from android-all's android.R$attr.
MAXID=$(aapt dump resources "$FRAMEWORK" 2>/dev/null | grep -oE 'spec resource 0x0101[0-9a-f]{4} ' | tail -1 | awk '{print $3}')
mkdir -p "$OUT/shim/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$OUT/shim/AndroidManifest.xml"
{ echo '<resources>'
  javap -constants -cp "$ANDROID_ALL" 'android.R$attr' | awk -v max=$((MAXID)) '
    /public static final int/ { v=$7; sub(";","",v); if (v+0 > max) printf "<attr name=\"%s\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $5, $5, v }'
  echo '</resources>'; } > "$OUT/shim/res/values/attrs.xml"
aapt package -f -x -M "$OUT/shim/AndroidManifest.xml" -S "$OUT/shim/res" -F "$OUT/framework-shim.apk"

cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
# merged assets: the app's own first, then each library's (cp -n: the app's file wins)
mkdir -p "$OUT/assets"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$OUT/assets/"
for a in "$T"/aar/*/assets; do [ -d "$a" ] && cp -rn "$a/." "$OUT/assets/"; done
ASSETS=(); [ -n "$(ls -A "$OUT/assets")" ] && ASSETS=(-A "$OUT/assets")
extra=$(IFS=:; echo "${EXTRA_PKGS[*]}")
# first -S wins: app res first, then libraries; warnings about entry counts come from the shim
aapt package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -I "$OUT/framework-shim.apk" --extra-packages "$extra" \
  -J "$GEN" -F "$OUT/resources.ap_" 2> >(grep -v -E 'ResTable_typeSpec entry count|is beyond type entryCount' >&2)

# BuildConfig: the Maven property android.tv (default false) makes the TV build
mkdir -p "$GEN/${PKG//.//}"
cat > "$GEN/${PKG//.//}/BuildConfig.java" <<JAVA
package $PKG;

public final class BuildConfig {
    public static final String APPLICATION_ID = "$PKG";
    public static final boolean IS_TV = $IS_TV;
}
JAVA

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS

# Stub servers: one self-signed certificate for every host the app names, a trust store holding it,
# and a hosts file mapping those hosts to 127.0.0.1 (jdk.net.hosts.file).
STUB=$T/stub; HOSTS=$(cat "$BASE/stubs/hosts.txt")
if [ ! -f "$STUB/hosts" ] || ! cmp -s "$BASE/stubs/hosts.txt" "$STUB/hosts.txt"; then
  rm -rf "$STUB"; mkdir -p "$STUB"
  san=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done); san=${san%,}
  keytool -genkeypair -noprompt -keystore "$STUB/server.p12" -storetype PKCS12 -storepass stubpass \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=pro1-stub -ext "SAN=$san" 2>/dev/null
  keytool -exportcert -keystore "$STUB/server.p12" -storepass stubpass -alias stub -file "$STUB/stub.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$STUB/truststore.p12" -storetype PKCS12 -storepass stubpass \
    -alias stub -file "$STUB/stub.crt" 2>/dev/null
  { echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > "$STUB/hosts"
  cp "$BASE/stubs/hosts.txt" "$STUB/hosts.txt"
fi
echo "android-prepare: $(ls "$T/aars/main" | wc -l) main AARs, ${#EXTRA_PKGS[@]} with res, R for: $PKG $extra"
