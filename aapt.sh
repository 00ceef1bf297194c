# Android build steps that Maven lacks: unpacks each AAR dependency (classes and res),
# makes R with Debian's aapt and the resource package that Robolectric loads.
set -e
cd target
mkdir -p classes test-classes r
res= pkgs=
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  case $d in */monitor-*|*/espresso-*) out=test-classes ;; *) out=classes ;; esac
  unzip -qo $d/classes.jar -d $out
  if [ -n "$(ls $d/res 2>/dev/null)" ]; then
    sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' $d/res/values/values.xml 2>/dev/null || true
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages ${pkgs#:} -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.apk
javac -nowarn -d classes $(find r -name R.java)
