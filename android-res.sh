#!/bin/bash
# Puts the AAR libraries' classes on the class path and makes R.java and the resource APK with aapt.
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:build-classpath has written
# target/aar-runtime.txt and target/aar-test.txt. Argument: the framework-res.apk to compile against.
set -e
FRAMEWORK=$1
T=$PWD/target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"

unpack() { # aar -> folder
  local d=$T/aar/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "$1")
    # aapt 1 rewrites of the library's resources (copies in target/ only)
    if [ -d "$d/res" ]; then
      find "$d/res" -maxdepth 1 -type d -name '*-v3[0-9]' -exec rm -rf {} +
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" name="\1" format="fraction">\2</item>#g' {} +
      find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
  echo "$d"
}

classes() { # folder, destination
  (cd "$2" && jar xf "$1/classes.jar" && for j in "$1"/libs/*.jar; do [ -f "$j" ] && jar xf "$j"; done; rm -rf META-INF/MANIFEST.MF)
}

RUNTIME=$(tr ':' '\n' < "$T/aar-runtime.txt")
RES_ARGS=()
PKGS=()
for aar in $RUNTIME; do
  d=$(unpack "$aar")
  classes "$d" "$T/classes"
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  case "$pkg" in androidx.cardview|androidx.coordinatorlayout|"") ;; *) PKGS+=("$pkg");; esac
done
for aar in $(tr ':' '\n' < "$T/aar-test.txt"); do
  echo "$RUNTIME" | grep -qxF "$aar" && continue
  classes "$(unpack "$aar")" "$T/test-classes"
done

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
