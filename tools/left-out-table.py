# Rewrites the left-out table of README.md from target/cs (run tools/update-excludes.sh first), from the checkout root.
import re,collections
log=open('target/cs/round1.log').read().split('\n')
ex=[l.strip() for l in open('target/cs/excluded.txt') if l.strip()]
missing=collections.defaultdict(set)
for i,l in enumerate(log):
    m=re.match(r'^((?:src/main/java|stubs)/\S+\.java):\d+: error: (.*)',l)
    if not m: continue
    f,msg=m.groups()
    pm=re.match(r'package (\S+) does not exist',msg)
    if pm: missing[f].add(pm.group(1)+'.*')
    elif 'cannot find symbol' in msg:
        for j in range(i+1,min(i+4,len(log))):
            sm=re.search(r'symbol:\s+(class|variable|method) (\w+)',log[j])
            if sm: missing[f].add(sm.group(2)); break
    else: missing[f].add('('+msg[:40]+')')
bydir=collections.defaultdict(list)
for f in ex:
    bydir[re.sub(r'^(src/main/java|stubs)/com/obvovan/','',f).rsplit('/',1)[0]].append(f)
rows=['| folder (com/obvovan/…) | files left out | what they wait for |','|---|---|---|']
for d in sorted(bydir):
    fs=bydir[d]; w=collections.Counter()
    for f in fs:
        for s in missing.get(f,[]): w[s]+=1
    reason=', '.join(s for s,_ in w.most_common(8))
    if len([f for f in fs if f in missing])<len(fs): reason=(reason+'; the rest: ' if reason else '')+'classes left out above'
    reason=reason.replace('NFCUnsupportedBrotherDevice','the NFC unsupported-device exception').replace('BrotherAndroidLib','the SDK library entry')
    rows.append(f'| {d} | {len(fs)} | {reason} |')
r=open('README.md').read()
head='## Left out of the build\n'
a=r.index(head); b=r.find('\n## ',a+len(head))
body=r[a:b if b>=0 else len(r)]
intro=body[:body.index('| folder')]
new=intro+'\n'.join(rows)+'\n'
r=r[:a]+new+(r[b:] if b>=0 else '')
open('README.md','w').write(r)
print(len(rows)-2,'folders')
