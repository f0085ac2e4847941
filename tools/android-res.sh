#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AARs are copied to target/aar/{main,test}: unpacks each
# AAR's classes into target/classes (test AARs into target/test-classes), builds target/resources.ap_
# from the app's res and the AARs' res with Debian's aapt, and compiles the libraries' R classes.
# The app's own R stays src/main/java/app/sytania/mobile/R.java (res/values/public.xml pins its ids).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar/x" "$T/gen"
mkdir -p "$T/classes" "$T/test-classes" "$T/gen"
res=() pkgs=()
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for aar in "$T"/aar/"$scope"/*.aar; do
    d="$T/aar/x/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    if [ -d "$d/res" ]; then
      # aapt1 knows neither <id name=...> nor android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$T/gen/app/sytania/mobile/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
