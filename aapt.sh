#!/bin/bash
# Run by Maven in generate-sources; $1 = the AARs and apklibs, ':'-separated, in dependency order. Puts each AAR's jars
# on the class path and each apklib's sources into the build; aapt compiles src/main/res + each library's res/ into
# R.java (one per package) and target/res.apk; keytool makes the server's certificate once.
set -euo pipefail
T=target
rm -rf $T/aar $T/generated-sources/apklib && mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/generated-sources/apklib
res=(-S src/main/res) pkgs=com.dravotec.loginlibrary i=0
IFS=: read -ra aars <<< "${1:-}"
for a in "${aars[@]}"; do
  d=$T/aar/$((i++))-$(basename "$a")
  unzip -qo "$a" -d "$d"
  case $a in *.apklib) cp -r "$d"/src/. $T/generated-sources/apklib/;; esac
  out=$T/classes; case $a in */androidx/test/*) out=$T/test-classes;; esac   # Robolectric's test-only AARs
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ $out = $T/classes ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$pkgs" -F $T/res.apk
# self-signed certificate for the server's two host names (trusted through -Djavax.net.ssl.trustStore in the pom)
[ -f $T/test.jks ] || keytool -genkeypair -noprompt -keystore $T/test.jks -storepass changeit -keypass changeit -alias local \
  -keyalg RSA -validity 3650 -dname CN=www.api.example -ext SAN=dns:www.api.example,dns:www.alpha.example 2>/dev/null
