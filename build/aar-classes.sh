#!/bin/sh
# Unpacks each AAR in $1 into its own folder under $2 and its classes (classes.jar, libs/*.jar)
# into $3, where javac and surefire see them: Maven puts no AAR on a class path.
set -e
AARS=$1; OUT=$2; CLASSES=$3
mkdir -p "$OUT" "$CLASSES"
for aar in "$AARS"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$OUT/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$CLASSES"
    done
done
exit 0
