#!/usr/bin/env bash
# Makes R (app and every library package) and the resource apk with Debian's aapt, from the app's
# res first and then each unpacked AAR's res, and tells Robolectric where they are.
# Usage: aapt.sh <app src/main> <unpacked AARs dir> <target dir>
set -euo pipefail
main=$(cd "$1" && pwd); aars=$(cd "$2" && pwd); mkdir -p "$3"; target=$(cd "$3" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res_args=(-S "$main/res"); packages=(); assets="$target/merged-assets"
rm -rf "$assets" "$target/generated-sources/r"; mkdir -p "$assets" "$target/generated-sources/r"
for dir in "$aars"/*/; do
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$assets/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # The old support libraries' res clash with AndroidX's; their packages still get an R.
    case "$package" in android.support.*) ;; *) res_args+=(-S "$dir/res");; esac
    packages+=("$package")
  elif [ -s "$dir/R.txt" ]; then
    packages+=("$package")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" -A "$assets" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorderia.passportscanner
PROPS
