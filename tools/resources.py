#!/usr/bin/env python3
"""Keeps the committed R.java the app's R class while aapt packages src/main/res.

pin   ROOT OUT: copies res/ to OUT/res and adds values/public.xml, which gives every resource that res/
      defines the number R.java has for it, so aapt's numbers match R.java's.
check ROOT OUT: after javac, fails when a compiled source names a resource that res/ lacks, or when
      aapt gave a resource or a styleable another number than R.java.
"""
import os, re, shutil, sys
import xml.etree.ElementTree as ET

APP = 'com/belnemex/officialapp'
FIELD = re.compile(r'public static final int (\w+)\s*=\s*(\w+);')
ARRAY = re.compile(r'public static final int\[\] (\w+)\s*=\s*\{([^}]*)\};')
CLASS = re.compile(r'public static final class (\w+) \{(.*?)\n    \}', re.S)
VALUE_TYPES = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'array': 'array',
               'string-array': 'array', 'integer-array': 'array', 'attr': 'attr', 'bool': 'bool',
               'integer': 'integer', 'drawable': 'drawable'}


def read_r(path):
    """{type: {name: number}} and {styleable: [attr numbers or names]} of an R.java."""
    text = open(path, encoding='utf-8').read()
    ids, arrays = {}, {}
    for kind, body in CLASS.findall(text):
        if kind == 'styleable':
            for name, items in ARRAY.findall(body):
                arrays[name] = [i.strip() for i in items.split(',') if i.strip()]
        ids[kind] = {n: int(v, 0) for n, v in FIELD.findall(body)}
    return ids, arrays


def defined(res):
    """(type, name) of every resource that res/ defines, and the ids declared in values."""
    found, value_ids = set(), set()
    for folder in sorted(os.listdir(res)):
        kind = folder.split('-')[0]
        for file in sorted(os.listdir(os.path.join(res, folder))):
            path = os.path.join(res, folder, file)
            if kind != 'values':
                found.add((kind, file.split('.')[0]))
            if not file.endswith('.xml'):
                continue
            text = open(path, encoding='utf-8').read()
            found.update(('id', n) for n in re.findall(r'@\+id/(\w+)', text))
            if kind != 'values':
                continue
            for el in ET.fromstring(text):
                name = el.get('name', '')
                if el.tag == 'item' and el.get('type'):
                    found.add((el.get('type'), name))
                    if el.get('type') == 'id':
                        value_ids.add(name)
                elif el.tag == 'declare-styleable':
                    found.add(('styleable', name))
                    found.update(('attr', a.get('name')) for a in el if not a.get('name').startswith('android:'))
                    found.update(('id', e.get('name')) for a in el for e in a)
                elif el.tag in VALUE_TYPES:
                    found.add((VALUE_TYPES[el.tag], name))
    return found, value_ids


def pin(root, out):
    ids, _ = read_r(os.path.join(root, 'src/main/java', APP, 'R.java'))
    res = os.path.join(out, 'res')
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree(os.path.join(root, 'src/main/res'), res)
    found, value_ids = defined(res)
    lines = []
    for kind, name in sorted(found):
        number = None if kind == 'styleable' else ids.get(kind, {}).get(name.replace('.', '_'))
        if number is not None:
            lines.append(f'  <public type="{kind}" name="{name}" id="0x{number:08x}"/>')
        if kind == 'id' and name not in value_ids:
            lines.append(f'  <item type="id" name="{name}"/>')
    os.makedirs(os.path.join(res, 'values'), exist_ok=True)
    with open(os.path.join(res, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(lines) + '\n</resources>\n')


def check(root, out):
    ids, arrays = read_r(os.path.join(root, 'src/main/java', APP, 'R.java'))
    made, made_arrays = read_r(os.path.join(out, 'r-scratch', APP, 'R.java'))
    faults = []
    for kind, names in made.items():
        for name, number in names.items():
            if kind != 'styleable' and name in ids.get(kind, {}) and ids[kind][name] != number:
                faults.append(f'{kind}/{name} got 0x{number:08x}, R.java has 0x{ids[kind][name]:08x}')
    for name, items in made_arrays.items():
        given = [ids['attr'][i.split('.')[-1]] if i.startswith('R.') else int(i, 0) for i in arrays.get(name, [])]
        if name in arrays and given != [int(i, 0) for i in items]:
            faults.append(f'styleable/{name} differs from R.java')
    classes = os.path.join(root, 'target/classes')
    for src in ('src/main/java', 'stubs/sdk'):
        for folder, _, files in os.walk(os.path.join(root, src)):
            for file in files:
                rel = os.path.relpath(os.path.join(folder, file), os.path.join(root, src))
                if file == 'R.java' or not file.endswith('.java') or not os.path.exists(os.path.join(classes, rel[:-5] + '.class')):
                    continue
                text = open(os.path.join(folder, file), encoding='utf-8').read()
                text = re.sub(r'^\s*/\*.*?\*/|^\s*//[^\n]*', '', text, flags=re.S | re.M)
                for kind, name in set(re.findall(r'(?<![\w.])R\.(\w+)\.(\w+)', text)):
                    if name not in made.get(kind, {}) and name not in (made_arrays if kind == 'styleable' else {}):
                        faults.append(f'{rel} names R.{kind}.{name}, which res/ lacks')
    if faults:
        sys.exit('resource check failed:\n' + '\n'.join(sorted(set(faults))))


if __name__ == '__main__':
    {'pin': pin, 'check': check}[sys.argv[1]](sys.argv[2], sys.argv[3])
