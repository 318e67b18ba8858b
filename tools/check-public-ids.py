#!/usr/bin/env python3
# Checks that every resource number the code names (0x7f000000-0x7fffffff, written in decimal or
# hex) is in the generated R.java under the type its type id stands for (res/values/public.xml).
# Run after `mvn -B -q generate-sources`, from the repository root.
import re, glob, sys
TYPES = {0x04: 'bool', 0x06: 'dimen', 0x07: 'drawable', 0x08: 'id', 0x0a: 'layout',
         0x0e: 'string', 0x0f: 'style'}
rjava = open('target/generated-sources/r/com/obvovan/mfc/brprint_usb/R.java').read()
have = {}
for cls, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', rjava, re.S):
    for name, val in re.findall(r'public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', body):
        have.setdefault(int(val, 16), set()).add((cls, name))
used = {}
for f in glob.glob('src/main/java/**/*.java', recursive=True) + glob.glob('src/main/java/**/*.kt', recursive=True):
    for m in re.finditer(r'(?<![\w.])(0x7[fF][0-9a-fA-F]{6}|21[34]\d{7})(?![\w.])', open(f, encoding='utf-8', errors='replace').read()):
        n = int(m.group(1), 0)
        if 0x7f000000 <= n <= 0x7fffffff and n != 0x7fffffff:  # Integer.MAX_VALUE is no resource
            used.setdefault(n, set()).add(f)
bad = 0
for n in sorted(used):
    want = TYPES.get((n >> 16) & 0xff)
    got = {c for c, _ in have.get(n, ())}
    if want not in got:
        bad += 1
        print('0x%08x (%d) wanted as %s, R.java has %s: %s' % (n, n, want, sorted(have.get(n, ())) or 'nothing', sorted(used[n])[0]))
print('%d resource numbers in the code, %d not pinned' % (len(used), bad))
sys.exit(1 if bad else 0)
