#!/usr/bin/env python3
"""Writes the game's data files and placeholder art and sound into src/main/resources.

Layouts follow the reading code in GameCanvas (loadImageTable, switchPackage, loadStrings,
loadData, loadPlanets, loadSound, loadImage). The art is plain colour and the sound one note:
placeholders only. Run from the repository root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def package(entries):
    """Big-endian entry count, one end offset per entry (from the end of that table), entries."""
    out, end = struct.pack(">H", len(entries)), 0
    for e in entries:
        end += len(e)
        out += struct.pack(">H", end)
    return out + b"".join(entries)


def png(w, h, cells):
    """cells: (x, y, w, h, rgb, hollow) rectangles of one colour on a transparent image."""
    px = [[(0, 0, 0, 0)] * w for _ in range(h)]
    for cx, cy, cw, ch, rgb, hollow in cells:
        for y in range(cy, cy + ch):
            for x in range(cx, cx + cw):
                if not hollow or x in (cx, cx + cw - 1) or y in (cy, cy + ch - 1):
                    px[y][x] = ((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255)
    raw = b"".join(b"\0" + bytes(c for p in row for c in p) for row in px)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def midi(note):
    """One-track MIDI of a single note, or of none when note is None."""
    events = b"\x00\xff\x51\x03\x07\xa1\x20"
    if note is not None:
        events += bytes([0, 0x90, note, 96, 0x60, 0x80, note, 0])
    events += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(events)) + events)


# ---- /1: strings, one language. String 36 keeps 5 characters at offset 32 for the version.
ABOUT = "A falling-block puzzle^^Version "
assert len(ABOUT) == 32
STRINGS = {
    9: "Time", 10: "Score", 36: ABOUT + "0.0.0^^Line up 3 alike^to launch them.",
    40: "Play", 41: "Bonus", 42: "Options", 43: "About", 44: "Exit",
    45: "Sound", 46: "Reset data", 47: "Resume", 48: "Options", 49: "Quit",
    50: "Stage", 51: "Result", 52: "Launched", 53: "Time", 54: "Record", 55: "Total", 56: "Score",
    57: "Bonus", 58: "Off", 59: "On", 60: "Select", 61: "Back", 62: "Pause",
    64: "Clear!", 65: "Failed", 66: "Next", 67: "Retry", 68: "Menu", 69: "Best",
    84: "START!", 104: "Message", 105: "Welcome!",
    106: "^Move with the arrows,^swap with 5. Line up^3 alike to launch them!",
    116: "Press 5", 117: "Swap here!", 133: "Life", 134: "Lives", 161: "s", 194: "Stage",
}
offsets, text = [], b""
for i in range(205):
    offsets.append(len(text))
    text += STRINGS.get(i, "").encode("latin-1")
write("1", package([b"".join(struct.pack(">H", o) for o in offsets) + text]))

# ---- /2: nine sounds: 0 level music, 1 launch, 2 win, 3 lose, 5 menu music.
NOTES = [60, 84, 72, 48, None, 67, None, None, None]
write("2", package([midi(n) for n in NOTES]))

# ---- images: whole PNGs at /(60 + index), listed in /13.
ALL_LEVELS = 0xFF00
images = {}  # index -> (mask, png bytes)
images[0] = (0x0007, png(128, 127, [(0, 0, 128, 127, 0x203060, False)]))          # splash, boot
images[1] = (0xFF08, png(128, 127, [(0, 0, 128, 127, 0x101830, False)]))          # menu backdrop
HUD = [(11 * i, 0, 10, 10, 0x40d040, False) for i in range(8)]                      # full icons
HUD += [(11 * i, 10, 10, 10, 0x505050, False) for i in range(8)]                    # empty icons
HUD += [(0, 20, 3, 3, 0xffff60, False), (3, 20, 5, 5, 0xffffff, False),
        (8, 20, 7, 7, 0xffc040, False), (15, 20, 10, 10, 0xffffff, False),
        (25, 20, 10, 8, 0xff3030, False)]
images[36] = (ALL_LEVELS, png(88, 30, HUD))
BLOCKS = [0xe03030, 0x30c030, 0x3060e0, 0xe0e030, 0xc030c0, 0x30d0d0, 0xff8020, 0xf0f0f0]
images[37] = (ALL_LEVELS, png(80, 10, [(10 * i, 0, 10, 10, c, False) for i, c in enumerate(BLOCKS)]))
PLANETS = [0x302010, 0x102030, 0x103010, 0x301030, 0x303010, 0x103030, 0x202020, 0x301010]
for p, c in enumerate(PLANETS):
    images[38 + p] = (0x100 << p, png(110, 110, [(0, 0, 110, 110, c, False)]))
images[46] = (ALL_LEVELS, png(12, 22, [(0, 0, 12, 22, 0xffff00, True)]))
images[47] = (ALL_LEVELS, png(12, 22, [(0, 0, 12, 22, 0xff8000, True)]))
for t in range(3):
    mask = sum(0x100 << p for p in range(8) if p % 3 == t)
    for k in range(2):
        colour = [0xffffff, 0x80ffff, 0xff80ff][t] if k == 0 else 0xffff80
        images[48 + 2 * t + k] = (mask, png(12, 22, [(0, 0, 12, 22, colour, True)]))
table = b""
for i in range(54):
    mask, data = images.get(i, (0, None))
    info = ((60 + i) << 9) | (31 << 4) | 15 if data else 0
    table += struct.pack(">HHB", info, mask, 0)
    if data:
        write(str(60 + i), data)
write("13", table)

# ---- /22: exactly what loadData reads.
def renderer(image, modules, frames):
    out = bytes([image, len(modules)]) + b"".join(bytes(m) for m in modules) + bytes([len(frames)])
    for parts in frames:
        out += bytes([len(parts)]) + b"".join(struct.pack(">Bbb", *p) for p in parts)
    return out


instances = [renderer(255, [], [])] * 24
instances[0] = renderer(37, [(10 * i, 0, 10, 10) for i in range(8)], [])       # blocks
modules = [(0, 20, 3, 3), (3, 20, 5, 5), (8, 20, 7, 7), (15, 20, 10, 10)] + [(0, 0, 0, 0)] * 14
modules += [(25, 20, 10, 8), (0, 10, 88, 10), (0, 0, 88, 10)]                   # 18 marker, 19, 20
frames = [[(m, 0, 0)] for m in range(4)] + [[]] * 14 + [[(18, 0, 0)]]
instances[5] = renderer(36, modules, frames)                                      # HUD
big = b"".join(instances)
big += bytes(2796 - len(big))

TYPES = [5, 3, 1, 2, 4, 5, 1, 3, 2, 4, 5, 1, 3, 2, 4, 5, 1, 3, 2, 4, 5, 1, 3, 2]
levels = b""
for n in range(39):
    rec = bytearray(28)
    if n < 24:
        planet, kind, goal = n // 3, TYPES[n], 9 + 3 * n
    elif n < 33:
        planet, kind, goal = (n - 24) % 8, 5, 15 + 3 * (n - 24)
    else:
        planet, kind, goal = 0, 0, 0
    rec[0], rec[1] = planet, kind
    rec[2:4] = struct.pack(">H", goal)
    rec[4] = 90 if kind in (3, 4) else 0      # time limit, s
    rec[5] = 3                                # lives of type 1
    rec[6] = 3                                # rows filled at the start
    rec[0x11] = 50                            # default record
    levels += bytes(rec)

ANIMS = [[0, 1, 2, 1], [2, 1, 0], [0, 1, 2, 1, 0], [3, 4, 3, 4]]
SPEEDS = [2, 2, 3, 2]
data22 = big + levels + struct.pack(">9h", *range(24, 33))
data22 += bytes(len(a) for a in ANIMS)
data22 += b"".join(struct.pack(">8h", *(a + [0] * (8 - len(a)))) for a in ANIMS)
data22 += bytes(SPEEDS) + bytes(8)
# six menus: main, options, pause, results, stage list, bonus list
data22 += struct.pack(">6h", 40, 45, 47, 50, 194, 57) + struct.pack(">6h", 5, 2, 3, 7, 24, 9)
data22 += bytes(728 * 2)
data22 += struct.pack(">24h", 64, 36, 100, 17, 64, 44, 116, 17, 64, 40, 100, 17,
                      8, 10, 112, 16, 64, 14, 100, 17, 64, 14, 100, 17)
write("22", data22)

# ---- /40: eight planets.
records = []
for p in range(8):
    n = 3 + p // 2
    params = [0] * 20
    params[0] = [6, 7, 8, 8, 9, 9, 10, 10][p]             # columns
    params[1] = 2400 - 120 * p                             # ms between entering blocks
    order = [1, 3, 4, 0, 2, 5, 6, 7, 8, 9, 10, 11, 18, 12, 15, 13, 14, 16, 17, 19]
    rec = bytes(4) + b"".join(struct.pack(">h", params[i]) for i in order)
    rec += bytes([0]) + struct.pack(">h", [10, 10, 12, 12, 15, 15, 20, 20][p]) + bytes([p % 3, n])
    rec += b"".join(bytes([(p + i) % 8, [4, 4, 3, 3, 2, 2][i]]) for i in range(n))
    records.append(rec)
ends, end = b"", 0
for r in records:
    end += len(r)
    ends += struct.pack(">H", end)
write("40", struct.pack(">H", len(records)) + ends + b"".join(records))
