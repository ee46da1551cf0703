#!/usr/bin/env bash
# Kachik: Maven-only Android/Compose build + Robolectric run. No Gradle, no Android SDK.
# Needs: mvn, JDK 17, python3, unzip, Debian's aapt + android-framework-res.
#   apt-get install -y aapt android-framework-res
# Usage: ./build.sh            (prepare class path + resources, then mvn test)
#        ./build.sh -Dtest=X   (extra args go to `mvn test`)
#        SKIP_PREP=1 ./build.sh  (reuse target/ prep: only `mvn test`)
set -eu   # no pipefail: `unzip -Z1 | grep -q` would fail on SIGPIPE
cd "$(dirname "$0")"
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
MVN="mvn -B -q"
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1

if [ -z "${SKIP_PREP:-}" ]; then
  t0=$(date +%s)
  BOM_VERSION=$(sed -n 's:.*<compose.bom>\(.*\)</compose.bom>.*:\1:p' pom.xml)
  mkdir -p "$T"
  # 1. AndroidX graph (POMs only) -> flat, correctly typed list -> fetch
  $MVN -Plibs $DEP:tree -Dverbose=true -DoutputFile="$T/tree.txt"
  python3 aarlibs.py "$T/tree.txt" "$T/fetch-pom.xml" \
    "$HOME/.m2/repository/androidx/compose/compose-bom/$BOM_VERSION/compose-bom-$BOM_VERSION.pom"
  rm -rf "$T/deps" "$T/libs" "$T/aar" "$T/testaar" && mkdir -p "$T/libs" "$T/aar"
  $MVN -f "$T/fetch-pom.xml" $DEP:copy-dependencies -DoutputDirectory=deps
  # 2. test-scope AARs that Robolectric brings (androidx.test:monitor, espresso-idling-resource)
  $MVN $DEP:copy-dependencies -DincludeTypes=aar -DincludeScope=test -DoutputDirectory="$T/testaar"
  # 3. unzip each AAR: classes.jar (+ libs/*.jar) to target/libs, res/ + manifest package to target/aar/NAME
  # Robolectric's own versions (testaar) win over older copies of the same artifact in the AndroidX graph
  aid() { basename "$1" | sed -E 's/-[0-9][0-9.]*(-[A-Za-z0-9]+)?\.(aar|jar)$//'; }
  TESTAIDS=" $(for f in "$T"/testaar/*; do [ -e "$f" ] && aid "$f"; done | paste -sd' ') "
  for f in "$T"/testaar/* "$T"/deps/*; do
    [ -e "$f" ] || continue
    b=$(basename "$f")
    case "$f" in "$T"/deps/*) case "$TESTAIDS" in *" $(aid "$f") "*) echo "skip $b (Robolectric brings its own)"; continue ;; esac ;; esac
    case "$b" in
      *.aar) n=${b%.aar}
             if unzip -Z1 "$f" | grep -qx classes.jar; then unzip -p "$f" classes.jar > "$T/libs/$n.jar"; fi
             for l in $(unzip -Z1 "$f" | grep -E '^libs/.*\.jar$' || true); do unzip -p "$f" "$l" > "$T/libs/$n-$(basename "$l")"; done
             if unzip -Z1 "$f" | grep -q '^res/.\+'; then
               mkdir -p "$T/aar/$n" && unzip -q -o "$f" 'res/*' AndroidManifest.xml -d "$T/aar/$n"
             fi ;;
      android-all-*.jar) ;;   # provided; Robolectric loads its own copy
      *.jar) cp "$f" "$T/libs/" ;;
    esac
  done
  # 4. resources: one aapt run -> resources.ap_ (app + every AAR's res) and R.java for app + each AAR package
  python3 fixres.py "$FW" "$T"/aar/*/res
  rm -rf "$T/gen" "$T/r-classes" && mkdir -p "$T/gen" "$T/r-classes"
  RES_ARGS=(-S src/main/res); PKGS=()
  for d in "$T"/aar/*/; do
    RES_ARGS+=(-S "${d}res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
  done
  EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
       -A src/main/assets -I "$FW" --extra-packages "$EXTRA" -F "$T/resources.ap_" -J "$T/gen" \
       > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }
  javac -nowarn -d "$T/r-classes" $(find "$T/gen" -name '*.java') > "$T/javac-r.log" 2>&1 || { tail -20 "$T/javac-r.log"; exit 1; }
  # 5. class path lists (comma separated) for pom.xml
  CP=$(for j in "$T"/libs/*.jar; do if unzip -Z1 "$j" | grep -q '\.class$'; then echo "$j"; fi; done | paste -sd,)
  echo "$CP,$T/r-classes" > "$T/libs.cp"
  $MVN $DEP:build-classpath -Dmdep.outputFile="$T/test.cp" -Dmdep.pathSeparator=, -Dmdep.excludeTypes=aar
  echo "prep: $(( $(date +%s) - t0 )) s"
fi

AA=$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
t1=$(date +%s)
set +e
mvn -B test -Dlibs.cp="$(cat "$T/libs.cp")" -Dtest.cp="$(cat "$T/test.cp")" -Dandroid.all.jar="$AA" "$@" > "$T/test.log" 2>&1
rc=$?
set -e
grep -E 'Tests run:|FAIL|ERROR\]|BUILD' "$T/test.log" | tail -60
echo "mvn test exit $rc in $(( $(date +%s) - t1 )) s (log: target/test.log)"
exit $rc
