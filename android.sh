# Called by Maven (generate-sources) after dependency:copy-dependencies put the AARs in target/aars.
# $1 = class path of com.android.tools.build:manifest-merger. Needs: unzip, aapt, android-framework-res, javac.
set -e
T=target S= A= P= PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
[ -d src/main/assets ] && A='-A src/main/assets'
rm -rf $T/aar $T/r $T/app.apk; mkdir -p $T/aar $T/classes $T/r $T/test-classes/com/android/tools
for f in $T/aars/*.aar; do   # AAR classes go straight into target/classes, so javac and surefire see them
  d=$T/aar/$(basename $f .aar); unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  [ -d $d/res ] && S="$S -S $d/res"
  [ -d $d/assets ] && A="$A -A $d/assets"
  [ -s $d/R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
P=$(echo "$P" | sed "s/:com\.android\.billingclient\(:\|\$\)/\1/")   # its R class is the first commit's (ids kept by res/values/public.xml)
# Merge the library manifests into the app's, as the Android Gradle plugin does.
java -cp "$1" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
  --libs $(ls $T/aar/*/AndroidManifest.xml | paste -sd:) --property PACKAGE=$PKG --out $T/AndroidManifest.xml
# aapt v1 rejects some aapt2-era constructs found in AAR resources: rewrite them.
find $T/aar -path '*/res/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find $T/aar -path '*/res/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $S $A --extra-packages ${P#:} -J $T/r -F $T/app.apk >$T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  $PWD/$T/AndroidManifest.xml $PWD/$T/app.apk $PKG > $T/test-classes/com/android/tools/test_config.properties
