#!/usr/bin/env python3
"""Writes the game's resource files in their plainest working form.

Run from the project's root: python3 tools/make_resources.py
Layouts are the ones BattleCanvas reads (little-endian numbers). The art is a blank placeholder:
every image is flat colour and every tile one colour.
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
GAME = os.path.join(ROOT, 'game')


def ints(values):
    return b''.join(struct.pack('<i', v) for v in values)


def shorts(values):
    return b''.join(struct.pack('<h', v) for v in values)


def write(name, data):
    with open(os.path.join(GAME, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- keys (mapKeyCode index -> bits)
LEFT, RIGHT, UP, DOWN, FIRE, SELECT, BACK, SECOND = 1, 2, 4, 8, 16, 32, 128, 2048


def key_table(extra=None):
    t = [0] * 35
    for index, bits in {2: UP, 8: DOWN, 4: LEFT, 6: RIGHT, 5: FIRE,  # number keys
                        18: UP, 19: DOWN, 20: LEFT, 21: RIGHT, 17: FIRE,  # arrows and select
                        23: UP, 24: DOWN, 25: LEFT, 26: RIGHT, 27: FIRE,  # game actions
                        15: SELECT, 16: BACK}.items():  # left and right soft keys
        t[index] = bits
    for index, bits in (extra or {}).items():
        t[index] = bits
    return t


# ---------------------------------------------------------------- texts
BANKS = [
    ['Menu', 'Start', '', 'Select', 'Back'],
    ['Levels', 'Help', 'Options', 'Exit', 'How to play', 'More help', 'Text', 'Sound', 'About',
     'No', 'Yes', 'Controls', 'Scoring', 'Sound?', 'Off', 'On',
     'Walk with 4 and 6, climb with 2 and 8. Fire (5) attacks, 0 stuns. The left soft key opens a '
     'menu beside a thing; the right soft key pauses.',
     'Version &1',
     'Stun a unit with 0, then switch to the second actor and finish it. Take the items you find.',
     'Keys: arrows or 2 4 6 8 move, 5 fires, 0 stuns, left soft key menu, right soft key back.',
     'Resume', 'Level text', 'Restart', '', 'Main menu', '',
     '&1', '&2', '&3', '&4', '&5', '&6', '&7', '', '', '', '',
     'Thanks for playing.', 'All levels done. Well played!', 'Level'],
    ['Examine', 'Open', 'Pull', 'Take', 'Enter', 'Use key', 'Finish', 'Pick lock', 'Read', 'Climb',
     'Switch', 'Nothing special.', 'It is locked.', 'Something is here.', '', 'Hint'],
    ['', 'Level done! ', 'Captured ', 'Items ', 'Checkpoint.', 'Defeated.', 'Alarm!',
     'Leader lost.'],
] + [['Level %d: capture the leader.' % n] for n in range(1, 8)]

MENUS = [[(1, i) for i in (0, 1, 2, 3)], [(1, 4), (1, 5)], [(1, 6), (1, 7), (1, 8)],
         [(1, 9), (1, 10)], [(1, 11), (1, 12)], [(1, 13), (1, 14), (1, 15)], [(1, 16)],
         [(1, 17)], [(1, 18)], [(1, 19)], [(1, 20), (1, 21), (1, 22), (1, 1), (1, 24), (1, 3)],
         [(1, 14), (1, 15)], [(1, i) for i in range(26, 33)]]


def texts():
    # D1: the strings, zero-terminated Latin-1, bank after bank; D4: their index and the menus
    d1, index = b'', b'\0' * 2057 + b'\0'  # byte q at 2057: variant names are in D0
    for bank in BANKS:
        offset = len(d1)
        d1 += b''.join(s.encode('latin-1') + b'\0' for s in bank)
        index += bytes([len(bank)]) + (bytes([1]) + struct.pack('<H', offset)) * 5
    assert len(index) == 2234
    for menu in MENUS:
        index += shorts([len(menu)] + [bank << 10 | i for bank, i in menu])
    write('D1', d1)
    write('D4', index)


# ---------------------------------------------------------------- image frames (bank << 16 | frame)
EMPTY = (0, 0, 0, 0, 0, 0)


def frames():
    bank0 = [(0, 0, 8, 16, 4, 16)] * 300 + [(8, 0, 8, 16, 4, 16)] * 45 + [EMPTY] * 155
    bank0 += [(0, 16, 4, 4, 2, 22)] * 18 + [EMPTY] * 43  # 500..517 marker over the active actor
    bank1 = [(0, 0, 10, 14, 5, 14)] * 32 + [EMPTY] * 32  # units: body, then empty layers
    bank2 = [(0, 0, 8, 20, 0, 20)] + [(8, 0, 8, 8, 0, 8)] * 16  # objects: door, items
    bank2[2] = (0, 0, 8, 20, 0, 0)  # passage, placed by its top: an actor lands at y + 20
    bank3 = [(0, 10, 4, 4, 0, 0)] * 42
    for f in (3, 5, 7):
        bank3[f] = (0, 0, 13, 5, 0, 0)  # unit cooldown bar, back and fill
        bank3[f + 1] = (0, 5, 13, 5, 0, 0)
    bank3[0x0C] = (4, 10, 4, 4, 0, 0)
    bank4 = [EMPTY]
    bank5 = [(0, 0, 4, 4, 6, 2)] * 4 + [(0, 4, 5, 3, 2, 1)] * 2  # selection marker, scroll arrows
    bank6 = [(0, 30 * i, 40, 30, 20, 15) for i in range(3)]  # the three intro pictures
    bank7 = [(0, 0, 60, 30, 30, 15)]  # title card
    return [bank0, bank1, bank2, bank3, bank4, bank5, bank6, bank7]


def png(name, width, height, boxes):
    rows = []
    for y in range(height):
        row = bytearray(b'\0')
        for x in range(width):
            colour = (0, 0, 0)
            for bx, by, bw, bh, c in boxes:
                if bx <= x < bx + bw and by <= y < by + bh:
                    colour = c
            row += bytes(colour)
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
    data += chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b'')
    with open(os.path.join(ROOT, 'Z', name), 'wb') as f:
        f.write(data)


def images():
    png('BS0.png', 16, 20, [(0, 0, 8, 16, (60, 90, 220)), (8, 0, 8, 16, (220, 60, 60)),
                            (0, 16, 4, 4, (250, 230, 40))])
    png('BS1.png', 10, 14, [(0, 0, 10, 14, (40, 160, 60))])
    png('BS2.png', 16, 20, [(0, 0, 8, 20, (140, 90, 40)), (8, 0, 8, 8, (250, 200, 0))])
    png('BS3.png', 13, 14, [(0, 0, 13, 5, (90, 90, 90)), (0, 5, 13, 5, (230, 40, 40)),
                            (0, 10, 4, 4, (255, 255, 255)), (4, 10, 4, 4, (250, 230, 40))])
    png('BS4.png', 1, 1, [])
    png('BS5.png', 5, 7, [(0, 0, 4, 4, (250, 230, 40)), (0, 4, 5, 3, (255, 255, 255))])
    png('BS6.png', 40, 90, [(0, 0, 40, 30, (200, 200, 200)), (0, 30, 40, 30, (150, 150, 150)),
                            (0, 60, 40, 30, (100, 100, 100))])
    png('BS7.png', 60, 30, [(0, 0, 60, 30, (30, 50, 120))])


# ---------------------------------------------------------------- screens
# 0x2 black, 0x10 item 0 disabled, 0x20 items centred, 0x40 scrolling page, 0x80 opens at once,
# 0x200 no label bar, 0x800 full height
SCREENS = {1: 0xA00, 2: 0x80, 3: 0x2, 4: 0x42, 5: 0x2, 6: 0x42, 7: 0x2, 9: 0x2, 10: 0x22,
           11: 0x2, 12: 0x22, 14: 0x2, 16: 0x32, 18: 0x2, 19: 0x2, 20: 0x42, 21: 0x42}


def d0():
    data = ints(key_table()) + ints(key_table()) + ints([SCREENS.get(s, 0) for s in range(23)])
    assert len(data) == 372
    data += b''.join(('Text %d' % n).encode() + b'\0' for n in range(1, 6))
    data += b'\0' * (578 - len(data))
    banks = frames()
    data += struct.pack('<8H', *[len(b) for b in banks])
    for bank in banks:
        for frame in bank:
            data += shorts(frame)
    write('D0', data)


# ---------------------------------------------------------------- sound: one page, the title music
def tone():
    bits = []

    def put(value, width):
        bits.extend((value >> (width - 1 - i)) & 1 for i in range(width))
    put(2, 8)  # two commands
    put(0b0100101, 7)  # ringing tone programming
    put(0, 1)
    put(0b0011101, 7)  # sound
    put(0b001, 3)  # basic song
    put(5, 4)
    for c in b'Title':
        put(c, 8)
    put(1, 8)  # one pattern
    put(0b000, 3)
    put(0, 2)
    put(0, 4)
    notes = [(1, 2), (3, 2), (5, 2), (6, 1), (5, 2), (3, 2), (1, 1)]  # note, duration
    put(len(notes) + 1, 8)
    put(0b100, 3)  # tempo
    put(12, 5)
    for note, duration in notes:
        put(0b001, 3)
        put(note, 4)
        put(duration, 3)
        put(0, 2)
    while len(bits) % 8:
        bits.append(0)
    bits.extend([0] * 8)  # command end
    return bytes(int(''.join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))


def sounds():
    s0 = tone()
    table = bytes([2, 0, 1, 0])  # page 0 at offset 2: one sound, id 0
    sb = bytes([1]) + shorts([len(table)]) + table + bytes([1, 1]) + shorts([0, len(s0)])
    sb += bytes([1]) + b'title\0'
    write('SB', sb)
    write('S0', s0)


# ---------------------------------------------------------------- levels
FLOOR0, FLOOR1 = 26, 58  # actor y on the two floors (tile rows 3 and 7)


def d10():
    data = ints(key_table({0: SECOND, 11: SECOND}))
    data += ints([-1, 0, 1, 0, 0, 0, 1, 0, 1, 0, -1, 0, 0, 1, 0])  # dx, dy, third per facing 0..4
    unit_empty, unit_body = 0x10020, 0x10000
    limits = []
    for i in range(148):
        if i % 2:
            limits.append({1: 1, 7: 1}.get(i, 4))  # frame count of each animation state
        else:
            limits.append(345 if i < 28 else unit_empty)
    layer = [345 if i < 28 else unit_empty for i in range(148)]
    body = []
    for i in range(260):
        if i < 28 or 112 <= i < 140:
            body.append(0 if (i % 112) < 14 else 300)
        else:
            body.append(unit_body)
    data += ints(limits) + ints(layer) + ints([345] * 28) + ints(layer) + ints(body)
    data += ints([345, 0, 345] + [unit_empty] * 13) + ints([unit_body] * 6) + ints([500, 2])
    data += bytes(68)  # hitInsets: no insets
    hit_table, sizes = [], []
    for level in range(7):
        hit_table += [0x20000, ((4 + level) << 16) + 1, 1, 2]
        sizes += [2, 1, 0, 0, 1, 1, 0]  # units to capture, items, starting flags, -, items held
    data += ints(hit_table) + ints(sizes)
    assert len(data) == 3600
    data += ints([11, 0, 12, 13, 0] * 7)
    write('D10', data)


def level_map():
    # 14 x 2 cells of 32 pixels; the view stays in one half, so cells 0..6 are the room and 7..13
    # stand behind its right wall. Blocks: 0 wall, 1 corridor, 2 ladder below, 3 ladder top.
    top = [1, 1, 3, 1, 1, 1, 1] + [0] * 7
    bottom = [1, 1, 2, 1, 1, 1, 1] + [0] * 7
    data = bytes([14, 2] + top + bottom)
    data += bytes([2]) + shorts([16, FLOOR0, 2, 100, FLOOR1, 0])  # checkpoints
    entities = [  # type, flags, extra, anim, x, y, cooldown, aggro, facing, link, state
        (23, 0x40, 0, 1, 40, FLOOR0, 0, 0, 0, -1, 0),  # item
        (10, 0x48, 0, 0, 150, FLOOR0, 0, 0, 0, 4, 0),  # locked door, linked to the span 4
        (24, 0, 0, 0, 120, FLOOR1, 0, 0, 0, -1, 0),  # enemy unit
        (25, 0x80, 0, 0, 180, FLOOR1, 0, 0, 0, -1, 0),  # the leader: the level ends with it
        (0x80 | 11, 1, 0, 0, 200, 0, 24, 32, 0, -1, 0),  # span behind the door
        (2, 0, 0, 2, 100, FLOOR0 - 18, 0, 0, 0, 6, 0),  # passage down, linked to 6
        (2, 0x80, 0, 2, 100, FLOOR1 - 18, 0, 0, 0, 5, 0),  # its other end: the second checkpoint
    ]
    data += bytes([len(entities)])
    for t, fl, ex, an, x, y, cd, ag, fa, mx, st in entities:
        data += bytes([t, fl, ex, an]) + shorts([x, y, cd, ag]) + bytes([fa]) + shorts([mx, st])
    groups = {}
    for n, e in enumerate(entities):
        groups.setdefault(e[4] >> 5, []).append(n)
    boss = b''.join(bytes([0x80 | col, len(ids)] + ids) for col, ids in sorted(groups.items()))
    data += bytes([len(boss) + 1]) + boss
    write('D11', data)
    palette = [0] * 256
    palette[0x00], palette[0x10], palette[0x20], palette[0x30] = 0x333, 0xCB8, 0x852, 0x8AE
    write('D12', shorts(palette) + bytes([3]) + bytes(4 * 32))
    wall, corridor, ladder, sky = 0, 1, 2, 3
    blocks = [[wall] * 16, [sky] * 12 + [corridor] * 4,
              [sky, ladder, sky, sky] * 3 + [corridor, ladder, corridor, corridor],
              [sky] * 12 + [corridor, ladder, corridor, corridor]]
    write('D13', bytes([len(blocks)]) + b''.join(bytes(b) for b in blocks)
          + bytes([3, 0x00, 0x11, 0x23, 0x30]))


if __name__ == '__main__':
    os.makedirs(os.path.join(ROOT, 'Z'), exist_ok=True)
    os.makedirs(GAME, exist_ok=True)
    texts()
    d0()
    images()
    sounds()
    d10()
    level_map()
