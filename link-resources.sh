#!/bin/bash
# Run by pom.xml before compiling. Unpacks each AAR that Maven copied to target/aar, puts its
# classes into target/classes, links the app's resources and the AARs' with Debian's aapt into
# R classes (target/generated-sources/r) and target/resources.ap_, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
target=$PWD/target
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=() packages=()
for aar in "$target"/aar/*.aar; do
	dir=$target/aar-unpacked/$(basename "$aar" .aar)
	mkdir -p "$dir"
	(cd "$dir" && jar xf "$aar")
	if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && jar xf "$dir/classes.jar"); fi
	if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" \
	"$PWD/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
