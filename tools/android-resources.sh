#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied into target/android/aar, puts their classes
# on the class path, stages their resources for Debian's aapt (v1), links them with the app's resources into
# target/android/resources.ap_ and writes the libraries' R classes. The app keeps its committed R.java: its ids
# are pinned with a public.xml generated from it.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/unpacked" "$out/res" "$out/gen" "$out/r"
mkdir -p "$out/unpacked" "$out/res" "$out/gen/values" "$out/r" target/classes target/test-classes

packages=()
resdirs=()
for aar in "$out"/aar/main/*.aar "$out"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  classes=target/classes
  case "$aar" in */aar/test/*) classes=target/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$classes"
  done
  case "$aar" in */aar/test/*) continue ;; esac
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$out/res/$name"
    resdirs+=(-S "$out/res/$name")
  fi
done

# Constructs of these libraries that aapt v1 rejects, rewritten to their older equivalents.
find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +

# Every @+id of the app and the libraries, declared up front (the libraries refer to some before they are declared).
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$out/res" | sort -u | sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'
} > "$out/gen/values/ids.xml"

link() {
  aapt package -f --auto-add-overlay --max-res-version 30 -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res -S "$out/gen" "${resdirs[@]}" --non-constant-id -m -J "$out/r" \
    -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")" "$@"
}

# First link: which resources exist. Then pin the ones R.java names to R.java's ids and link again.
link -P "$out/existing.xml"
awk -v existing="$out/existing.xml" '
  BEGIN { while ((getline line < existing) > 0) if (match(line, /type="[^"]*" name="[^"]*"/)) have[substr(line, RSTART, RLENGTH)] = 1
          print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
  /static final class/ { type = $5 }
  /public static int/ { name = $4; id = $6; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    key = "type=\"" type "\" name=\"" name "\""
    if (key in have) printf "  <public %s id=\"0x%08x\"/>\n", key, id }
  END { print "</resources>" }' src/main/java/com/example/epayslip/R.java > "$out/gen/values/public.xml"
link
rm -f "$out/r/com/example/epayslip/R.java"
