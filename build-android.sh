#!/usr/bin/env bash
# Run by Maven before compiling: fetches the artifacts in android-artifacts.txt without their
# dependencies, puts their classes into target/classes and makes the R classes and the resources
# apk (target/android/resources.ap_) with Debian's aapt.
set -e
t=target/android
[ -f $t/resources.ap_ ] && exit 0
mkdir -p $t/gen $t/aar target/classes
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  sed -E 's#(.*):(.*):(.*):(.*)#<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>#' android-artifacts.txt
  echo '</dependencies></project>'; } > $t/pom.xml
mvn -q -B -f $t/pom.xml dependency:copy-dependencies -DoutputDirectory=lib
res=; packages=
for f in $t/lib/*; do
  d=$t/aar/$(basename $f)
  case $f in
    *.jar) unzip -qo $f -d target/classes ;;
    *.aar) unzip -qo $f -d $d
      for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d target/classes; done
      packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
      if [ -d $d/res ]; then
        sed -i -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"\/>/d' $d/res/values*/*.xml 2>/dev/null || true
        res="$res -S $d/res"
      fi ;;
  esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $res -J $t/gen --extra-packages ${packages#:} -F $t/resources.ap_
javac -nowarn -d target/classes $(find $t/gen -name R.java)
find target/classes -name module-info.class -delete
