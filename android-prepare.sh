#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has
# copied the pinned androidx jars/AARs to target/android-deps. It
#  1. unpacks every jar and every AAR's classes.jar (+ libs/*.jar) into target/classes,
#     so kotlinc, javac and surefire all see them (Maven itself never puts AARs on a class path);
#  2. compiles src/main/res plus every AAR's res/ with aapt (v1) into target/app.ap_,
#     and generates + compiles the R classes of the AAR packages (not com.example's:
#     src/main/java/com/example/R.java is checked in; its ids are verified here);
#  3. writes com/android/tools/test_config.properties so Robolectric loads target/app.ap_
#     (resources.arsc + res/ + the compiled manifest, which is where Robolectric reads it).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }

# 1. library classes ------------------------------------------------------------------
stamp=$T/android-deps.stamp
if [ ! -f $stamp ] || [ pom.xml -nt $stamp ] || [ "$0" -nt $stamp ]; then
  rm -rf $T/aar $T/classes && mkdir -p $T/aar $T/classes
  # the files named by pom.xml's artifactItems (target/android-deps may hold stale ones)
  files=$(sed -n 's#.*<artifactItem>.*<artifactId>\(.*\)</artifactId><version>\(.*\)</version><type>\(.*\)</type>.*#\1-\2.\3#p' pom.xml)
  for f in $files; do
    n=${f%.*}; f=$T/android-deps/$f
    case "$f" in
      *.aar) unzip -q -o "$f" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt -d $T/aar/$n 2>/dev/null || true
             for j in $T/aar/$n/classes.jar $T/aar/$n/libs/*.jar; do
               [ -f "$j" ] && unzip -q -o "$j" -d $T/classes
             done ;;
      *.jar) unzip -q -o "$f" -d $T/classes ;;
    esac
  done
  # one class dir means a duplicate class silently wins: refuse (align the versions in pom.xml instead)
  dups=$(for j in $T/aar/*/classes.jar $T/aar/*/libs/*.jar $(printf "$T/android-deps/%s\n" $files | grep 'jar$'); do [ -f "$j" ] && unzip -Z1 "$j"; done | grep '\.class$' | sort | uniq -d)
  [ -z "$dups" ] || { echo "duplicate classes across android deps:" >&2; echo "$dups" | head >&2; exit 1; }
  # aapt v1 fixes: aapt2-only <id name="x"/> shorthand; android:lStar (API 31) is unknown to the
  # API-29 framework-res, so it becomes a local attr with the same R.styleable field name.
  find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
  touch $stamp
fi

# 2. resources ----------------------------------------------------------------------------
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
RJAVA=src/main/java/${pkg//.//}/R.java
if [ ! -f $T/app.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml $RJAVA $stamp "$0" -newer $T/app.ap_ | head -1)" ]; then
  S=() P=()
  for d in $T/aar/*; do
    [ -d $d/res ] && S+=(-S $d/res)
    [ -s $d/R.txt ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
  done
  rm -rf $T/gen-r && mkdir -p $T/gen-r $T/aapt
  # Robolectric reads the manifest compiled into app.ap_, but aapt v1 + API-29 framework-res
  # rejects newer manifest attributes: drop them from the copy that aapt compiles.
  sed -E -e 's/ android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//g' \
         -e 's/ android:foregroundServiceType="[^"]*"//g' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M $T/aapt/AndroidManifest.xml -I $FW -S src/main/res "${S[@]}" \
    --extra-packages "$(IFS=:; echo "${P[*]}")" -J $T/gen-r -F $T/app.ap_

  # each resource src/main/res holds must have the id the checked-in R.java gives it (public.xml
  # pins them); R.java also names resources the code never uses, which res/ leaves out
  ids() { awk '/class [a-z_]+/ { match($0, /class [a-z_]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
               /int [A-Za-z0-9_]+ *= *0x/ { gsub(/[ ;]/, ""); sub(/.*int/, ""); print c "." $0 }' "$1" | sort; }
  bad=$(awk -F= 'NR == FNR { id[$1] = $2; next } ($1 in id) && id[$1] != $2 { print $1 "=" id[$1] }' \
        <(ids $RJAVA) <(ids $T/gen-r/${pkg//.//}/R.java))
  if [ -n "$bad" ]; then
    echo "$RJAVA disagrees with aapt (fix src/main/res/values/public.xml):" >&2
    echo "$bad" >&2; rm -f $T/app.ap_; exit 1
  fi
  rm $T/gen-r/${pkg//.//}/R.java
  javac --release 17 -nowarn -d $T/classes $(find $T/gen-r -name R.java)
fi

# 3. Robolectric configuration -------------------------------------------------------------
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app.ap_
EOF
