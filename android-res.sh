#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project folder:
#   android-res.sh <target dir> <app package> <java home>
# Expects the AARs copied by maven-dependency-plugin into <target>/aar/main and <target>/aar/test.
# Puts AAR classes on the class path (unzipped into target/classes, test AARs into target/test-classes),
# generates R.java for the app and every library package with Debian's aapt, packages the resource apk,
# writes Robolectric's com/android/tools/test_config.properties and builds the native-lib stand-in with gcc.
set -euo pipefail
T=$(cd "$1" && pwd); PKG=$2; JHOME=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ] || ! command -v gcc >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update && apt-get install -y aapt android-framework-res unzip gcc
fi

rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"
packages=(); res=()
for scope in main test; do
  classes=$T/classes; [ $scope = test ] && classes=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    packages+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    if [ -d "$d/res" ]; then
      # aapt v1 links against the API 29 framework: drop resources qualified for API 31 and up
      find "$d/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      # aapt2-only spellings in values XML, rewritten to their aapt v1 equivalents
      find "$d/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"[[:space:]]*/>#<attr name="\1"/>#g' \
        -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"[[:space:]]*/>#<attr name="\1"/>#g' \
        -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%p\{0,1\}\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
      # aapt v1 rejects forward references to ids declared later in a layout: @id/x -> @+id/x (same id)
      find "$d/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res+=(-S "$d/res")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}" | tr -s ':' | sed 's/^://;s/:$//')
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_" $( [ -d src/main/assets ] && echo "-A src/main/assets" ) \
  -S src/main/res "${res[@]}"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$PKG
PROPS

# native-lib stand-in (stubs/native/native-lib.c)
if [ -f stubs/native/native-lib.c ]; then
  gcc -shared -fPIC -O2 -I"$JHOME/include" -I"$JHOME/include/linux" \
    -o "$T/native/libnative-lib.so" stubs/native/native-lib.c
fi
