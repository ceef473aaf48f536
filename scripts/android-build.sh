#!/usr/bin/env bash
# Does for Maven what Android's own build would: puts the AARs' classes on the class paths, compiles
# the AIDL interfaces (Debian's aidl) and links the resources and assets into R and resources.ap_
# (Debian's aapt2). Run by exec-maven-plugin in generate-sources with the project folder.
set -euo pipefail

base=${1:-.}
target=$base/target
work=$target/android
gen=$target/generated-sources/android
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$work" "$gen"
mkdir -p "$work/flat" "$gen" "$target/classes" "$target/test-classes"

links=()
packages=()

# Each AAR: its classes to the class path, its resources compiled for the link.
unpack() {
    local aar=$1 classes=$2
    local name dir
    name=$(basename "$aar" .aar)
    dir=$work/aar/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
        links+=(-R "$work/flat/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}

for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# android:attr/lStar (API 31) is newer than Debian's framework-res: a one-attribute "android" package.
mkdir -p "$work/lstar/res/values"
cat > "$work/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$work/lstar/res/values/public.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt2 compile --dir "$work/lstar/res" -o "$work/lstar.zip"
aapt2 link -x -o "$work/lstar.apk" --manifest "$work/lstar/AndroidManifest.xml" "$work/lstar.zip"

aidl_files=$(find "$base/src/main/aidl" -name '*.aidl')
for file in $aidl_files; do
    aidl --lang=java -I"$base/src/main/aidl" -I"$base/src/main/aidl-framework" -o"$gen" "$file"
done

aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/resources.ap_" \
    -I "$framework" -I "$work/lstar.apk" \
    --manifest "$base/src/main/AndroidManifest.xml" \
    "${links[@]}" -R "$work/app.zip" --auto-add-overlay \
    -A "$base/src/main/assets" \
    --java "$gen" --extra-packages "$extra"
