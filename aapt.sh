# Unpacks the AARs, puts their classes beside the app's and links the app's and their resources with
# Debian's aapt into R and target/resources.ap_, which Robolectric reads through test_config.properties.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/gen
mkdir -p $T/classes $T/gen $T/test-classes/com/android/tools
RES=""
PACKAGES=""
for aar in $T/aar/*.aar; do
    dir=$T/aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    [ -d "$dir/res" ] && RES="$RES -S $dir/res"
    [ -s "$dir/R.txt" ] && PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.ap_ \
    --extra-packages "${PACKAGES#:}"
echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
