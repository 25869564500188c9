#!/usr/bin/env bash
# Unzips each copied AAR into target/aars/<group.artifact>/ and its classes.jar and libs/*.jar into target/classes.
set -euo pipefail
target=$1
mkdir -p "$target/aars" "$target/classes"
find "$target/aar-files" -name '*.aar' | sort | while read -r aar; do
  rel=${aar#"$target/aar-files/"}
  name=$(dirname "$(dirname "$rel")" | tr / .)
  dir="$target/aars/$name"
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  done
  touch "$dir/.done"
done
