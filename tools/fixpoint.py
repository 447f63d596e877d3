#!/usr/bin/env python3
"""Finds which sources compile: starts from every file but those README's list keeps out for a
reason of its own, compiles, leaves out each file with an error, and repeats until the build
passes. Rewrites README's list ("does not compile: <first error>") and tools/left-out.txt, the
excludes file that pom.xml's copy step reads.

Run from the project's root: python3 tools/fixpoint.py [build dir, default /tmp/fixpoint]
"""
import re
import subprocess
import sys

README = 'README.md'
EXCLUDES = 'tools/left-out.txt'
START = '<!-- left-out:start -->'
END = '<!-- left-out:end -->'
AUTO = 'does not compile: '
ROW = re.compile(r'^- `src/main/java/([^`]+)`: (.*)$')
KT_ERR = re.compile(r'^\[ERROR\] file://(?P<dir>.*?)/app-src/(?P<path>[^:]+):\d+:\d+ (?P<msg>.*)$')
JAVA_ERR = re.compile(r'^\[ERROR\] (?P<dir>.*?)/app-src/(?P<path>[^:]+\.java):\[\d+,\d+\] (?P<msg>.*)$')


def read_list():
    text = open(README).read()
    head, rest = text.split(START, 1)
    body, tail = rest.split(END, 1)
    rows = {}
    for line in body.splitlines():
        m = ROW.match(line)
        if m:
            rows[m.group(1)] = m.group(2)
    return head, rows, tail


def write(head, rows, tail):
    lines = [f'- `src/main/java/{p}`: {r}' for p, r in sorted(rows.items())]
    open(README, 'w').write(head + START + '\n' + '\n'.join(lines) + '\n' + END + tail)
    open(EXCLUDES, 'w').write(''.join(p + '\n' for p in sorted(rows)))


def main():
    build = sys.argv[1] if len(sys.argv) > 1 else '/tmp/fixpoint'
    head, rows, tail = read_list()
    rows = {p: r for p, r in rows.items() if not r.startswith(AUTO)}
    while True:
        write(head, rows, tail)
        log = subprocess.run(['mvn', '-B', '-o', 'compile', f'-Dbuild.dir={build}'],
                             capture_output=True, text=True).stdout
        if 'BUILD SUCCESS' in log:
            print(f'builds; {len(rows)} files left out')
            return
        failed = {}
        for line in log.splitlines():
            m = KT_ERR.match(line) or JAVA_ERR.match(line)
            if m and m.group('path') not in rows:
                failed.setdefault(m.group('path'), AUTO + m.group('msg').replace('`', "'")[:160])
        if not failed:
            print('\n'.join(log.splitlines()[-40:]))
            sys.exit('build fails with no file to leave out')
        print(f'leaving out {len(failed)} more')
        rows.update(failed)


if __name__ == '__main__':
    main()
