#!/usr/bin/env bash
# Run by the pom before compiling: fetches deps.txt (flat, non-transitive), puts AAR and jar classes on the
# class path (target/classes, target/test-classes), links the resources with aapt and compiles the libraries' R.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
[ -f "$T/deps/.done" ] && exit 0
rm -rf "$T/deps" "$T/aar" "$T/gen" && mkdir -p "$T/deps" "$T/aar" "$T/classes" "$T/test-classes/com/android/tools"

{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>deps</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  while read -r line; do
    [[ $line == \[* ]] && { scope=${line//[][]/}; continue; }
    IFS=: read -r g a v type <<< "$line"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><scope>$scope</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < deps.txt
  echo '</dependencies></project>'
} > "$T/deps/pom.xml"
mvn -q -B -f "$T/deps/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -DoutputDirectory="$T/deps" -Dmdep.useSubDirectoryPerScope=true -Dmdep.prependGroupId=true

unjar() { unzip -qqo "$1" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' -d "$2"; }
res=() ; pkgs=()
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in "$T/deps/$scope"/*; do
    case "$f" in
      *.jar) unjar "$f" "$out" ;;
      *.aar)
        d=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$out"; done
        if [ -d "$d/res" ]; then
          # aapt 1 takes no <id name="x"/> shorthand, and framework-res (API 29) has no android:lStar.
          find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
          res+=(-S "$d/res")
          [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi ;;
    esac
  done
done

mkdir -p "$T/gen"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$T/gen/com/welnovo/app/R.java"   # src/main/java/com/welnovo/app/R.java stays the app's R
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.welnovo.app
EOF
touch "$T/deps/.done"
