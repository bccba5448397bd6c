#!/usr/bin/env bash
# Build step run by Maven (pom.xml): puts the classes of the support library AARs, which Maven
# copied to target/aars, where javac and surefire see them, and makes every R class with one aapt
# run, then tells Robolectric where the resources and the manifest are.
set -e
cd "$(dirname "$0")"
t=target
res=(-S src/main/res -S stubs/res)
packages=ar.com.selrilor.framework
for aar in $t/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    # unzip exits 11 on an AAR whose classes.jar is empty
    unzip -qo "$dir/classes.jar" -d $t/classes || [ $? = 11 ]
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
    --auto-add-overlay --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > $t/test-classes/com/android/tools/test_config.properties
