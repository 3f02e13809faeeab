#!/usr/bin/env python3
"""Pins every resource defined under res/ to the id that the given R.java holds for it.

Writes <out>/values/public.xml (one <public> entry per defined resource) and <out>/values/ids.xml (every id of R.id,
so that each id the code looks up exists), for aapt to package beside res/. A resource whose name R.java lacks is an
error: the code could not reach it.
usage: gen_public.py <res dir> <out dir>
"""
import os, re, sys
import xml.etree.ElementTree as ET

R_JAVA = "src/main/java/com/melvarex/iledelareunion/R.java"
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool", "integer": "integer",
              "plurals": "plurals", "style": "style", "array": "array", "string-array": "array",
              "integer-array": "array", "attr": "attr", "drawable": "drawable"}


def read_r(path):
    ids = {}
    for m in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", open(path).read(), re.S):
        if m.group(1) != "styleable":
            for name, value in re.findall(r"int (\w+) = (\d+);", m.group(2)):
                ids[(m.group(1), name)] = int(value)
    return ids


def defined(res):
    found = set()
    for folder in sorted(os.listdir(res)):
        kind = folder.split("-")[0]
        for f in sorted(os.listdir(os.path.join(res, folder))):
            path = os.path.join(res, folder, f)
            if kind != "values":
                found.add((kind, f.split(".")[0]))
            if not f.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            found.update(("id", n) for n in re.findall(r"@\+id/(\w+)", text))
            if kind != "values":
                continue
            for el in ET.parse(path).getroot():
                tag = el.tag
                name = el.get("name", "")
                if tag == "item" and el.get("type"):
                    found.add((el.get("type"), name))
                elif tag == "declare-styleable":
                    found.update(("attr", a.get("name")) for a in el.iter("attr") if ":" not in a.get("name"))
                elif tag in VALUE_TAGS:
                    found.add((VALUE_TAGS[tag], name))
    return found


def main(res, out):
    ids = read_r(R_JAVA)
    have = defined(res) | {k for k in ids if k[0] == "id"}
    unknown = sorted(k for k in have if k not in ids)
    if unknown:
        sys.exit("resources that R.java does not name: " + ", ".join("%s/%s" % k for k in unknown))
    os.makedirs(os.path.join(out, "values"), exist_ok=True)
    with open(os.path.join(out, "values", "public.xml"), "w") as f:
        f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
        for kind, name in sorted(have, key=lambda k: ids[k]):
            f.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, ids[(kind, name)]))
        f.write("</resources>\n")
    with open(os.path.join(out, "values", "ids.xml"), "w") as f:
        f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
        for kind, name in sorted(k for k in ids if k[0] == "id"):
            f.write('    <item type="id" name="%s"/>\n' % name)
        f.write("</resources>\n")


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
