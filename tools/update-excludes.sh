#!/usr/bin/env bash
# Usage: tools/update-excludes.sh from the checkout root. Regenerates R (mvn generate-sources),
# then compiles every .java of src/main/java and stubs/ with javac, leaves out the files with errors,
# repeats until the rest compiles, and rewrites the <exclude> lines of pom.xml to that list.
# Logs: target/cs/round1.log (the errors of the first round, i.e. what is still missing).
set -uo pipefail
root=$(pwd); cs=$root/target/cs; mkdir -p $cs
mvn -B -q generate-sources >/dev/null 2>&1 || { echo "generate-sources failed"; mvn -B -q generate-sources 2>&1 | tail -20; exit 1; }
mvn -B -q dependency:build-classpath -Dmdep.outputFile=$cs/cp.txt -Dmdep.includeScope=test >/dev/null 2>&1
CP=$(cat $cs/cp.txt):target/classes
LOMBOK=$(ls ~/.m2/repository/org/projectlombok/lombok/1.18.36/lombok-1.18.36.jar)
# generated sources (R, protobuf, ...) are added as-is
gen=$(find target/generated-sources -name '*.java' 2>/dev/null)
: > $cs/excluded.txt
find src/main/java stubs -name '*.java' 2>/dev/null | sort > $cs/all.txt
for i in $(seq 1 40); do
  grep -vxF -f $cs/excluded.txt $cs/all.txt > $cs/in.txt || true
  printf '%s\n' $gen >> $cs/in.txt
  rm -rf $cs/out; mkdir -p $cs/out
  javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:full -processorpath $LOMBOK -cp "$CP" -d $cs/out @$cs/in.txt > $cs/javac.log 2>&1
  rc=$?
  [ $i = 1 ] && cp $cs/javac.log $cs/round1.log
  grep -oE '^[^ :]+\.java:[0-9]+: error' $cs/javac.log | cut -d: -f1 | sort -u | grep -v '^target/' > $cs/bad.txt
  n=$(wc -l < $cs/bad.txt)
  [ $rc = 0 ] && break
  if [ $n = 0 ]; then echo "javac failed without a file to leave out:"; tail -20 $cs/javac.log; exit 1; fi
  cat $cs/bad.txt >> $cs/excluded.txt; sort -u -o $cs/excluded.txt $cs/excluded.txt
done
python3 - "$cs/excluded.txt" <<'PY'
import sys,re
ex=[l.strip() for l in open(sys.argv[1]) if l.strip()]
ex=[re.sub(r'^(src/main/java|stubs)/','',e) for e in ex]
p=open('pom.xml').read()
marker='            <!-- Files left out of the build until what they need exists (see README.md). -->\n'
a=p.index(marker)+len(marker); b=p.index('          </excludes>',a)
p=p[:a]+''.join(f'            <exclude>{e}</exclude>\n' for e in ex)+p[b:]
open('pom.xml','w').write(p)
print(f"excluded: {len(ex)} files (list in pom.xml; first-round errors in target/cs/round1.log)")
PY
