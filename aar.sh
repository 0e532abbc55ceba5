#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that it copied to target/aar, puts their
# classes in target/classes, makes R for the app and each library with Debian's aapt, and makes
# the stand-in server's TLS key (its password is $1).
set -e
cd target
rm -rf aar-x gen
mkdir -p aar-x gen classes
res= pkgs=
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    # aapt 10 does not know <id name="..."/>.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ --extra-packages "${pkgs#:}"
javac -nowarn -d classes $(find gen -name '*.java')
[ -f stub.p12 ] || keytool -genkeypair -keyalg RSA -storetype PKCS12 -keystore stub.p12 -storepass "$1" \
  -alias stub -dname CN=stub -validity 3650 \
  -ext SAN=dns:push-api.example,dns:cloudflare-dns.com,dns:one.one.one.one,dns:localhost
