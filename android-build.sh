#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources).
# $1 = file with the ':'-separated list of AAR paths (from dependency:build-classpath, Maven order)
# Unpacks every AAR, puts classes.jar (+ libs/*.jar) into target/classes, patches AAR res for the
# old Debian aapt (v1, API 29), runs aapt to make R.java (app + library packages) and the resource
# apk, and writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASEDIR=$(cd "$(dirname "$0")" && pwd)
T="$BASEDIR/target"
AARLIST="$1"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

SARGS=()
PKGS=()
CAND=()
i=0
IFS=':' read -r -a AARS < "$AARLIST" || true   # file has no trailing newline
for aar in "${AARS[@]}"; do
  [ -n "$aar" ] || continue
  i=$((i+1))
  d="$T/aars/$(printf %03d $i)-$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  # library classes -> target/classes (seen by javac and surefire)
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF'; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know <id name=.../>; rejects format= on android: attrs in declare-styleable;
    # and rejects forward @id/ references that aapt2 accepts.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    SARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    CAND+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# Generate an R class only for library packages whose R is referenced by some library class
# (plus R_ALWAYS, for library R classes the app code itself uses). Saves ~5 s of javac.
R_ALWAYS=" com.google.android.material androidx.appcompat "
for p in "${CAND[@]}"; do
  if [[ "$R_ALWAYS" == *" $p "* ]] || grep -rqaF "${p//.//}/R\$" "$T/classes"; then PKGS+=("$p"); fi
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${SARGS[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.valnovan.fontasy
PROPS
echo "android-build: ${#AARS[@]} AARs, ${#PKGS[@]} library R packages, resource apk $T/resources.ap_"
