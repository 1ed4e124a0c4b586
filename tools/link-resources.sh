#!/usr/bin/env bash
# Build step (generate-sources): unpacks the support library's AARs, puts their classes where
# javac and the tests find them, links the app's resources with theirs through Debian's aapt
# (making R for the app and for each library package) and tells Robolectric where the linked
# resources, manifest and assets are.
set -euo pipefail
out="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
fwk=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fwk" ] || {
    echo "link-resources: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
    exit 1
}
gen="$out/generated-sources/r"
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$gen"
res_args=()
packages=()
for aar in "$out"/aars/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    case "$(basename "$dir")" in
        androidx.*) dest="$out/test-aar-classes" ;;  # Robolectric's own AARs
        *) dest="$out/classes" ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # exit 11: nothing but META-INF in the jar
        [ -f "$jar" ] && { unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    [ "$dest" = "$out/classes" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I "$fwk" \
    -J "$gen" \
    -F "$out/resources.ap_" \
    --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.Seltarix.Sounds.Notification.Effects.Music.Ringtones
PROPS
