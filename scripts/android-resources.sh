#!/usr/bin/env bash
# Android build steps that Maven lacks: unpack the AARs that dependency:list wrote to <build>/aars.txt
# (classes into the class folders, res for aapt), patch their res for Debian's aapt (API 29),
# make R with aapt for the app and every library package, and write Robolectric's test config.
set -euo pipefail
base=$1
build=$2
fw=/usr/share/android-framework-res/framework-res.apk
aar_dir=$build/aar
mkdir -p "$build/classes" "$build/test-classes" "$aar_dir" "$build/generated-sources/r" "$build/test-config/com/android/tools"

res_args=()
packages=(com.app.lgtregistration com.lgt.updater)
while IFS= read -r line; do
    line=${line%% -- *}
    line=$(echo "$line" | sed 's/^ *//')
    case "$line" in *:aar:*) ;; *) continue ;; esac
    IFS=: read -r group artifact type version scope file <<< "$line"
    dir=$aar_dir/$group.$artifact
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$file" -d "$dir"
        dest=$build/classes
        [ "$scope" = test ] && dest=$build/test-classes
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*' > /dev/null
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*' > /dev/null; done
        if [ -d "$dir/res" ]; then
            # aapt v1 wants <item type="id"> and knows no android:lStar (API 31)
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
                -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
        fi
        touch "$dir/.done"
    fi
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ] || [ -f "$dir/R.txt" ]; then
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ -n "$pkg" ] && packages+=("$pkg")
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    fi
done < "$build/aars.txt"

rdir=$build/generated-sources/r
rm -rf "$rdir"; mkdir -p "$rdir"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
    -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -J "$rdir" --extra-packages "$extra" -F "$build/resources.ap_"

# core 1.9.0 reads ColorStateListItem_android_lStar, which the patched res no longer has
find "$rdir" -name R.java -exec sed -i -E \
    's/^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' {} +

cat > "$build/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=com.app.realtimetracker
PROPS
