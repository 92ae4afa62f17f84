#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): puts the unpacked AARs' classes on the class path,
# builds the resource apk and the libraries' R classes with Debian's aapt, and writes the config
# that tells Robolectric where they are.
set -eu
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for file in $t/aar/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" -d "$aar"
    unzip -qo "$aar/classes.jar" -d $t/classes
    for jar in "$aar"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d $t/classes; done
    if [ -s "$aar/R.txt" ] && [ -d "$aar/res" ]; then
        # aapt1 rejects <id name=".."/>; it takes the same resource as <item type="id">.
        find "$aar/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$aar/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
    fi
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $cap/assets \
    --extra-packages "$packages" -J $t/generated-sources/r -F $t/resources.apk
# The app's own R is src/main/java/com/raldefen/chitieu/R.java; public.xml keeps its ids.
rm -r $t/generated-sources/r/com/raldefen
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.raldefen.chitieu
END
