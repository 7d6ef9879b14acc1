#!/usr/bin/env bash
# Fetches libs.txt's libraries one by one (Maven can't resolve androidx transitively), unpacks their
# classes into target/, and makes the resource table and the libraries' R classes with aapt.
set -e
repo=$1 t=target
res=() packages=()
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
while read -r coordinate scope; do
    IFS=: read -r group artifact version type <<< "$coordinate"
    file=$repo/${group//.//}/$artifact/$version/$artifact-$version.$type
    [ -f "$file" ] || mvn -q dependency:get -Dartifact="$coordinate" -Dtransitive=false
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    skip=(-x 'META-INF/versions/*' module-info.class)
    if [ "$type" = jar ]; then
        unzip -qo "$file" "${skip[@]}" -d $out
        continue
    fi
    aar=$t/aar/$group.$artifact
    unzip -qo "$file" -d $aar
    unzip -qo $aar/classes.jar "${skip[@]}" -d $out
    if [ -z "$scope" ] && [ -s $aar/R.txt ]; then
        [ -d $aar/res ] && res+=(-S $aar/res) && find $aar/res -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' -e '\|<attr name="android:lStar"/>|d' {} +
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml)")
    fi
done < libs.txt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/app.ap_
# The committed R.java is the app's R; public.xml keeps aapt's ids equal to it.
rm $t/generated-sources/r/com/pellatec/schoolapp/R.java
