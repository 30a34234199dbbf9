#!/bin/bash
# Dev helper: finds which main source files compile on their own with the current class path.
# Usage: build-tools/check.sh [classpath-file]; prints the files that still fail to /tmp/fail.txt
cd "$(dirname "$0")/.."
CP="$(cat ${1:-/tmp/cp.txt}):target/classes"
find src/main/java stubs -name '*.java' 2>/dev/null | sort > /tmp/all.txt
cp /tmp/all.txt /tmp/ok.txt
while true; do
  rm -rf /tmp/jcc; mkdir -p /tmp/jcc
  cat /tmp/ok.txt > /tmp/in.txt; find target/generated-sources/r -name '*.java' >> /tmp/in.txt
  javac -nowarn -Xmaxerrs 100000 -d /tmp/jcc -cp "$CP" -sourcepath build-tools/empty @/tmp/in.txt > /tmp/jcc.log 2>&1 && break
  grep -o '^[a-z][^:]*\.java' /tmp/jcc.log | sort -u > /tmp/bad.txt
  [ -s /tmp/bad.txt ] || { cat /tmp/jcc.log | head; break; }
  comm -23 /tmp/ok.txt /tmp/bad.txt > /tmp/ok2.txt; mv /tmp/ok2.txt /tmp/ok.txt
done
comm -23 /tmp/all.txt /tmp/ok.txt > /tmp/fail.txt
echo "compiles: $(wc -l < /tmp/ok.txt)  fails: $(wc -l < /tmp/fail.txt)"
