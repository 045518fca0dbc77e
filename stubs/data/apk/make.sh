#!/bin/sh
# Makes the APK files the site stand-in serves in UpdaterTest (needs aapt, keytool, apksigner, gzip).
# Each APK holds a compiled manifest and a 1.1 MB stored asset (so it passes Updater's 1 MB floor),
# is signed with APK Signature Scheme v2/v3 only, and is kept gzipped (the zeros pack to ~3 KB).
#   gg-montre.apk.gz    ovh.ggboard.montre 2.20 (220), signed with the "gg" key
#   autre-cle.apk.gz    the same package, signed with another key
#   autre-appli.apk.gz  another package (com.exemple.autre), signed with the "gg" key
#   gg.der              the "gg" certificate: the signer of the installed app
set -e
cd "$(dirname "$0")"
t=$(mktemp -d); trap 'rm -rf "$t"' EXIT
for a in gg autre; do
  keytool -genkeypair -keystore "$t/k.p12" -storetype PKCS12 -storepass ggboard -alias $a -keyalg EC \
    -groupname secp256r1 -sigalg SHA256withECDSA -validity 36500 -dname "CN=$a" >/dev/null 2>&1
done
keytool -exportcert -keystore "$t/k.p12" -storepass ggboard -alias gg -file gg.der >/dev/null
mkdir "$t/assets"; head -c 1100000 /dev/zero > "$t/assets/pad.bin"
apk() { # $1 out, $2 package, $3 key alias
  mkdir -p "$t/$1"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="220" android:versionName="2.20"><uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34"/><application android:label="GG Board"/></manifest>\n' "$2" > "$t/$1/AndroidManifest.xml"
  aapt package -f -M "$t/$1/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -A "$t/assets" -0 bin -F "$t/$1.u"
  apksigner sign --ks "$t/k.p12" --ks-pass pass:ggboard --ks-key-alias "$3" --v1-signing-enabled false \
    --v4-signing-enabled false --out "$t/$1.apk" "$t/$1.u"
  gzip -9 -n -c "$t/$1.apk" > "$1.apk.gz"
}
apk gg-montre ovh.ggboard.montre gg
apk autre-cle ovh.ggboard.montre autre
apk autre-appli com.exemple.autre gg
