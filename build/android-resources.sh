#!/bin/sh
# Runs Debian's aapt over the app's res and every library's res: writes the app's R.java, one
# small R.java per library package (the AARs' classes use their own R classes, which AARs don't
# ship) and target/resources.ap_, the resource apk Robolectric reads.
set -e
BASE=$1; TARGET=$2; MIN_SDK=$3; TARGET_SDK=$4
AAR=$TARGET/aar; GEN=$TARGET/generated-sources/r; IDS=$TARGET/aar-ids/res
sh "$BASE/build/aar-classes.sh" "$TARGET/aar-files" "$AAR" "$TARGET/classes"

# aapt 1 rejects some aapt2 syntax in the libraries' values: rewrite it.
for f in "$AAR"/*/res/values*/*.xml; do
    [ -e "$f" ] || continue
    sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g;
        s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g;
        s#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' "$f"
done

# Libraries' layouts use @id/ forward references: declare every id of every R.txt.
mkdir -p "$IDS/values"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    cat "$AAR"/*/R.txt 2>/dev/null | awk '$1 == "int" && $2 == "id" { print $3 }' | sort -u \
        | sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$IDS/values/ids.xml"

RES_ARGS="-S $BASE/src/main/res"
for d in "$AAR"/*/res; do
    [ -d "$d" ] && RES_ARGS="$RES_ARGS -S $d"
done
RES_ARGS="$RES_ARGS -S $IDS"

rm -rf "$GEN"; mkdir -p "$GEN" "$TARGET/r-txt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    $RES_ARGS -J "$GEN" --output-text-symbols "$TARGET/r-txt" -F "$TARGET/resources.ap_"

# One R class per library package, holding that library's symbols with the final values.
for dir in "$AAR"/*; do
    [ -s "$dir/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] || continue
    out="$GEN/$(echo "$pkg" | tr . /)"
    [ -e "$out/R.java" ] && continue
    mkdir -p "$out"
    awk -v pkg="$pkg" '
        NR == FNR { key = $2 " " $3; v = $4; for (i = 5; i <= NF; i++) v = v " " $i; final[key] = v; next }
        {
            key = $2 " " $3; v = $4; for (i = 5; i <= NF; i++) v = v " " $i
            if (key in final) v = final[key]
            if (!($2 in seen)) { seen[$2] = 1; types[++n] = $2 }
            body[$2] = body[$2] "        public static " $1 " " $3 " = " v ";\n"
        }
        END {
            print "package " pkg ";\n\npublic final class R {"
            for (i = 1; i <= n; i++) printf "    public static final class %s {\n%s    }\n", types[i], body[types[i]]
            print "}"
        }' "$TARGET/r-txt/R.txt" "$dir/R.txt" > "$out/R.java"
done
