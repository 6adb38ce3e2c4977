#!/bin/sh
# Run by Maven (antrun) in target/: puts each AAR's classes where they are on the class path
# (target/classes or target/test-classes), packs the app's res with the libraries' res into app.apk
# for Robolectric, and writes the libraries' R classes into r/.
set -e
for f in aar/*/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d $(basename $(dirname $f))
done
# Debian's aapt (API 29) knows neither android:lStar nor the <id> tag.
sed -i -e '/lStar/d' -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/' aar/*/*/res/values/values.xml
rm -rf r; mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  $(for d in aar/*/*/res; do echo -S $d; done) \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J r \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/*/AndroidManifest.xml | paste -sd:)
# The app's R class is the committed R.java.
rm r/com/calrivik/openassistant/R.java
