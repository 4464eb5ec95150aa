#!/bin/bash
# Copies src/main/java into target/src-build, leaving out the files listed in build-excludes.txt
# (one path below src/main/java a line, '#' starts a comment; a path ending in '/' leaves out a
# whole folder). The Kotlin compiler builds that copy. README.md says why each file is left out.
set -euo pipefail
rm -rf target/src-build && mkdir -p target/src-build
cp -r src/main/java/. target/src-build/
[ -f build-excludes.txt ] || exit 0
sed -e 's/#.*//' -e 's/[[:space:]]*$//' build-excludes.txt | while read -r p; do
  if [ -n "$p" ]; then rm -rf "target/src-build/$p"; fi
done
echo "compiling $(find target/src-build -name '*.kt' | wc -l) Kotlin files"
