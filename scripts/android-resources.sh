#!/usr/bin/env bash
# Run by Maven at generate-sources. Maven puts no AAR or apklib on a class path, so this unpacks the
# ones that copy-dependencies left in target/libs: their classes go into target/classes (the test
# libraries' into target/libs/test-classes), their resources and assets go to aapt, which makes R
# for the app and every library package, and the resources apk that Robolectric loads.
set -eu
framework=$1
cd "$(dirname "$0")/.."
t=target
rm -rf $t/libs/aar $t/libs/pulltorefresh $t/libs/test-classes $t/assets $t/generated-sources/r
mkdir -p $t/libs/aar $t/classes $t/libs/test-classes $t/assets $t/generated-sources/r
res=(-S src/main/res)
packages=com.selvero.base

unpack() { # unpack AAR INTO
  local d=$t/libs/aar/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
  rm -rf "$2/META-INF"
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." $t/assets/; fi
}

for aar in $t/libs/main/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/libs/test/*.aar; do unpack "$aar" $t/libs/test-classes; done

# PullToRefresh comes as source; its two WebView classes use android.util.FloatMath, which the SDK
# no longer has.
unzip -q -o $t/libs/main/*pulltorefresh*.apklib -d $t/libs/pulltorefresh
rm -f $t/libs/pulltorefresh/src/com/handmark/pulltorefresh/library/PullToRefreshWebView.java \
  $t/libs/pulltorefresh/src/com/handmark/pulltorefresh/library/extras/PullToRefreshWebView2.java
res+=(-S $t/libs/pulltorefresh/res)
packages+=:com.handmark.pulltorefresh.library

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$packages"
