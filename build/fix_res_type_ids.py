#!/usr/bin/env python3
"""Renumbers the resource type ids in an apk built by Debian's aapt to the ones in R.java.

aapt always gives type 1 to attr, while the committed R.java files number the types
color, drawable, id, layout, string, style, xml from 1. Entry ids within a type are the
same in both (name order), so only the type byte changes: the package's type string
pool is reordered through its offset table, the typeSpec/type chunks get the new ids
and every reference 0x7fTTEEEE in resources.arsc and the binary XML files is remapped.
Usage: fix_res_type_ids.py <apk>
"""
import struct
import sys
import zipfile

ORDER = ["color", "drawable", "id", "layout", "string", "style", "xml"]


def pool_strings(buf, start):
    count, _, flags, strings_start = struct.unpack_from("<IIII", buf, start + 8)
    utf8 = flags & 0x100
    names = []
    for i in range(count):
        pos = start + strings_start + struct.unpack_from("<I", buf, start + 28 + 4 * i)[0]
        if utf8:
            pos += 1 + (buf[pos] & 0x80 and 1)
            n = buf[pos]
            names.append(bytes(buf[pos + 1 + (n & 0x80 and 1):][:n & 0x7f]).decode())
        else:
            n = struct.unpack_from("<H", buf, pos)[0]
            names.append(bytes(buf[pos + 2:pos + 2 + 2 * n]).decode("utf-16-le"))
    return names


def fix_arsc(buf):
    pkg = struct.unpack_from("<HHI", buf, 0)[1]  # header size of the table
    pkg += struct.unpack_from("<I", buf, pkg + 4)[0]  # skip global string pool
    type_pool = pkg + struct.unpack_from("<I", buf, pkg + 268)[0]
    names = pool_strings(buf, type_pool)
    rest = [n for n in names if n not in ORDER]
    new_order = [n for n in ORDER if n in names] + rest
    remap = {names.index(n) + 1: new_order.index(n) + 1 for n in names}
    offsets = [struct.unpack_from("<I", buf, type_pool + 28 + 4 * i)[0] for i in range(len(names))]
    for old, new in remap.items():
        struct.pack_into("<I", buf, type_pool + 28 + 4 * (new - 1), offsets[old - 1])
    pos = pkg + struct.unpack_from("<H", buf, pkg + 2)[0]
    end = pkg + struct.unpack_from("<I", buf, pkg + 4)[0]
    while pos < end:
        kind, _, size = struct.unpack_from("<HHI", buf, pos)
        if kind in (0x0201, 0x0202):
            buf[pos + 8] = remap[buf[pos + 8]]
        pos += size
    return remap


def fix_refs(buf, remap):
    for pos in range(0, len(buf) - 3, 4):
        word = struct.unpack_from("<I", buf, pos)[0]
        if word >> 24 == 0x7f and (word >> 16) & 0xff in remap:
            struct.pack_into("<I", buf, pos, (word & 0xff00ffff) | remap[(word >> 16) & 0xff] << 16)


def main(apk):
    with zipfile.ZipFile(apk) as z:
        entries = [(info, z.read(info)) for info in z.infolist()]
    files = {info.filename: bytearray(data) for info, data in entries}
    remap = fix_arsc(files["resources.arsc"])
    for name, buf in files.items():
        if name == "resources.arsc" or name.endswith(".xml"):
            fix_refs(buf, remap)
    with zipfile.ZipFile(apk, "w") as z:
        for info, _ in entries:
            z.writestr(info, bytes(files[info.filename]))


if __name__ == "__main__":
    main(sys.argv[1])
