#!/bin/bash
# Developer helper: finds which main and stubs source files compile together with the class path
# that Maven resolved (mvn dependency:build-classpath -Dmdep.outputFile=target/cp.txt), drops the
# failing ones until the rest compiles, prints them and, with --write, puts them into pom.xml's <excludes>.
set -uo pipefail
cd "$(dirname "$0")/.."
W=$(mktemp -d)
T="${T:-target}"   # each helper its own build folder: T=target-NAME
mvn -q -B -DbuildDir="$PWD/$T" generate-sources >/dev/null || { echo "generate-sources (aapt) failed"; exit 1; }
if [ ! -f "$T/cp.txt" ] || [ pom.xml -nt "$T/cp.txt" ]; then
  mvn -q -B -DbuildDir="$PWD/$T" dependency:build-classpath -Dmdep.outputFile="$PWD/$T/cp.txt" >/dev/null || exit 1
fi
CP="$(cat $T/cp.txt):$T/classes"
find src/main/java stubs -name '*.java' 2>/dev/null | sort > $W/all
cp $W/all $W/ok
while true; do
  rm -rf $W/out; mkdir -p $W/out
  { cat $W/ok; find $T/generated-sources/r -name '*.java'; } > $W/in
  javac -nowarn -Xmaxerrs 100000 -d $W/out -cp "$CP" -sourcepath build-tools/empty @$W/in > $W/log 2>&1 && break
  grep -o '^[a-z][^:]*\.java' $W/log | sort -u > $W/bad
  [ -s $W/bad ] || { head -20 $W/log; break; }
  comm -23 $W/ok $W/bad > $W/ok2; mv $W/ok2 $W/ok
done
comm -23 $W/all $W/ok > $W/fail
cp $W/log /tmp/check-last.log 2>/dev/null
echo "compiles: $(wc -l < $W/ok)  fails: $(wc -l < $W/fail)"
if [ "${1:-}" = "--write" ]; then
  python3 - "$W/fail" <<'PY'
import re, sys
fail = [l.strip() for l in open(sys.argv[1]) if l.strip()]
bad_stub = [f for f in fail if f.startswith('stubs/')]
if bad_stub: print("stubs that fail (not excluded):", *bad_stub)
fail = [f.replace('src/main/java/', '') for f in fail if f.startswith('src/main/java/')]
p = open('pom.xml').read()
ex = "".join(f"            <exclude>{f}</exclude>\n" for f in fail)
p = re.sub(r"<excludes>.*?</excludes>", "<excludes>\n" + ex + "          </excludes>", p, flags=re.S)
open('pom.xml', 'w').write(p)
PY
else
  cat $W/fail
fi
rm -rf $W
