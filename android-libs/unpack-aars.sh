#!/usr/bin/env bash
# Unpacks each AAR in $1/aars into $1/aar/<name>, then merges its classes.jar and libs/*.jar
# into $1/classes (META-INF left out).
set -euo pipefail
target=$(cd "$1" && pwd)
mkdir -p "$target/aar" "$target/classes"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
  done
done
rm -rf "$target/classes/META-INF"
