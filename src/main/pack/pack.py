"""Packs the game's resources from the text files beside this one into the layout GameCanvas()
reads: res.png (a data pack), resimg.png (its pictures), title.mid and bg.mid (silent music).

Usage: python3 pack.py <output folder>
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
# record set files in set order, and the string each one's name column fills (None: no name column)
RECORD_SETS = [("planes.txt", 9), ("cities.txt", 10), ("companies.txt", None), ("events.txt", None)]
SPRITE_SETS = 12


def lines(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return [l.rstrip("\n") for l in f if not l.startswith("//")]


def utf(s):
    data = s.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def ints(values):
    return b"".join(struct.pack(">I", v & 0xFFFFFFFF) for v in values)


def read_strings():
    strings = {}
    for line in lines("strings.txt"):
        if line.startswith("@"):
            current = int(line[1:].split()[0])
            strings[current] = []
        elif line.strip():
            strings[current].append(line)
    return strings


def record_set(name, strings, name_string):
    rows = [l.split("|") for l in lines(name) if l.strip()]
    labels, records = rows[0], rows[1:]
    if name_string is not None:
        strings[name_string] = [r[0] for r in records]
        labels, records = labels[1:], [r[1:] for r in records]
    layout, texts, values = [], 0, 0
    for label in labels:
        if label.startswith("$"):  # text field: kind 0 in its slot
            layout.append(texts << 8)
            texts += 1
        else:  # a whole int: kind 1, width 32
            layout.append(32 << 24 | values << 8 | 1)
            values += 1
    out = struct.pack(">hh", len(labels), len(records))
    out += b"".join(utf(l.lstrip("$")) for l in labels) + ints(layout)
    out += struct.pack(">hh", texts, values)
    for record in records:
        out += b"".join(utf(v) for l, v in zip(labels, record) if l.startswith("$"))
        out += ints([int(v) for l, v in zip(labels, record) if not l.startswith("$")])
    return out


def png(width, height, colour):
    argb = int(colour, 16) | (0 if len(colour) == 8 else 0xFF000000)
    pixel = struct.pack(">I", (argb << 8 | argb >> 24) & 0xFFFFFFFF)  # RGBA
    raw = (b"\0" + pixel * width) * height

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def sprites():
    images, sprite_names, sprite_data, frame_names, frames, sets = [], {}, [], {}, [], {}

    def add_sprite(name, image, flags):
        w, h = images[image][1]
        sprite_names[name] = len(sprite_data) // 2
        sprite_data.extend([image << 24 | 2048 << 12 | 2048, flags << 24 | w << 12 | h])

    def part(text):
        name, _, offset = text.partition("@")
        dx, dy = (int(v) for v in offset.split(",")) if offset else (0, 0)
        return sprite_names[name] << 20 | (dx + 512) << 10 | (dy + 512)

    for line in lines("sprites.txt"):
        words = line.split()
        if not words:
            continue
        if words[0] == "image":
            images.append((words[1], (int(words[2]), int(words[3])), words[4]))
            add_sprite(words[1], len(images) - 1, 0)
        elif words[0] == "sprite":
            add_sprite(words[1], [i[0] for i in images].index(words[2]), int(words[3]))
        elif words[0] == "frame":
            frame_names[words[1]] = len(frames)
            frames.append([part(p) for p in words[2:]])
        elif words[0] == "set":
            entries = [0x80000000 | frame_names[e] if e in frame_names else part(e) for e in words[2:]]
            parts = [p for e in entries for p in (frames[e & 0x7FFFFFFF] if e >> 31 else [e])]
            used = sorted({sprite_data[(p >> 20 & 2047) * 2] >> 24 for p in parts})
            sets[int(words[1])] = struct.pack(">h", len(used)) + b"".join(struct.pack(">h", i) for i in used) \
                + struct.pack(">h", len(entries)) + ints(entries)
    return images, sprite_data, frames, sets


def midi():
    # one track holding only its end, eight beats after the start: silence
    track = b"\x86\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def main(out_dir):
    strings = read_strings()
    records = [record_set(name, strings, s) for name, s in RECORD_SETS]
    images, sprite_data, frames, sets = sprites()

    pictures, picture_offsets = b"", []
    for name, (w, h), colour in images:
        data = png(w, h, colour)
        picture_offsets.append(len(pictures))
        pictures += struct.pack(">h", len(data)) + data

    body = utf("res")
    body += struct.pack(">h", len(strings)) + b"".join(utf("\n".join(strings[i])) for i in range(len(strings)))
    body += struct.pack(">h", 0)
    body += struct.pack(">h", len(sprite_data) // 2) + ints(sprite_data)
    body += struct.pack(">h", len(frames))
    for parts in frames:
        body += struct.pack(">h", len(parts)) + ints(parts)
    body += struct.pack(">b", 0)
    counts = [0, len(records), 0, len(images), SPRITE_SETS]
    start = 4 + sum(2 + 4 * n for n in counts)
    record_offsets, sprite_offsets = [], []
    for data in records:
        record_offsets.append(start + len(body))
        body += data
    for i in range(SPRITE_SETS):
        sprite_offsets.append(start + len(body))
        body += sets[i]
    tables = [[], record_offsets, [], picture_offsets, sprite_offsets]
    head = struct.pack(">I", len(tables) << 24)
    for table in tables:
        head += struct.pack(">h", len(table)) + ints(table)

    os.makedirs(out_dir, exist_ok=True)
    for name, data in [("res.png", head + body), ("resimg.png", pictures), ("title.mid", midi()), ("bg.mid", midi())]:
        with open(os.path.join(out_dir, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main(sys.argv[1])
