"""Writes the level data: /gameconfig (raw), /config.pak (maps 0..15, the tile set, the sprite
definitions) and /img.pak (tile and sprite frame placeholders). Run from the repo root:
python3 tools/levels.py

Byte layouts are the ones TileMap.loadMap / readEntries / its constructor and Sprite.load read
(big-endian). Maps are built from a spec: a rock border, entries placed by hand and rock islands
placed by a fixed pseudo-random sequence that keeps 4 free cells around every island and entry.
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from packlib import RES, png, write

CELL = 16
WATER, ROCK = 0, 1

# config.pak layout: maps 0..15, one tile set, no background set, sprite definitions 0..21
MAP_COUNT = 16
TILESET_INDEX = MAP_COUNT
SPRITE_INDEX = MAP_COUNT + 1
CONFIG_INDEX = [0, TILESET_INDEX, SPRITE_INDEX, SPRITE_INDEX]

# img.pak banks: 0 = tiles (water, rock), 1 = sprite frames
TILE_IMAGES = [(16, 16, 0x2060C0), (16, 16, 0x80522A)]
sprite_images = []


def images(*specs):
    """Adds (w, h, rgb) images to bank 1; returns the image run (bank, first, n) and the sizes."""
    first = len(sprite_images)
    sprite_images.extend(specs)
    return (1, first, len(specs)), list(specs)


def centred(sizes, order):
    """One frame per image index in order, each image centred on the sprite position."""
    return [(i, -(sizes[i][0] // 2), -(sizes[i][1] // 2)) for i in order]


def box(x, y, w, h, flags=1):
    return (flags, x, y, w, h)


def sprite_def(group, type_, depth, boxes, run, anims):
    b = bytearray([group, type_, depth & 0xFF, len(boxes)])
    for flags, x, y, w, h in boxes:
        b += struct.pack('>ibbBB', flags, x, y, w, h)
    b += bytes([1]) + bytes(run)
    b.append(len(anims))
    for frames in anims:
        b.append(len(frames))
        for img, dx, dy in frames:
            b += struct.pack('>Bbb', img, dx, dy)
    return bytes(b)


def ship_frames(sizes):
    # 23 heading frames for 0..44 degrees (2 degrees each): long, then squarer images as the
    # heading nears 45 degrees; the transforms give the other octants.
    return centred(sizes, [0 if k < 8 else 1 if k < 15 else 2 for k in range(23)])


def build_sprites():
    d = {}
    # 0 player ship: box 0 body (goal, NPCs), box 1 hull (rock, ships)
    run, s = images((20, 12, 0xF0F0F0), (18, 14, 0xF0F0F0), (16, 16, 0xF0F0F0))
    d[0] = sprite_def(3, 0, 10, [box(-4, -4, 8, 8), box(-6, -6, 12, 12)], run, [ship_frames(s)])
    # 1 enemy
    run, s = images((16, 16, 0x802020), (16, 16, 0xA03030))
    d[1] = sprite_def(5, 1, 0, [box(-8, -8, 16, 16)], run, [centred(s, [0, 1]), centred(s, [1, 0, 1, 0])])
    # 2 goal: animation 0 horizontal, 1 vertical; box 0 footprint, box 2 the finish zone
    run, s = images((48, 48, 0xF0C020), (48, 48, 0xD0A010), (48, 48, 0x40D060), (48, 48, 0x30B050))
    d[2] = sprite_def(2, 2, -10, [box(-24, -24, 48, 48), box(-24, -24, 48, 48), box(-22, -22, 44, 44)],
        run, [centred(s, [0, 0, 0, 1, 1, 1]), centred(s, [2, 2, 2, 3, 3, 3])])
    # 3 NPC with a reward (coins or an item)
    run, s = images((14, 14, 0xFF8000), (14, 14, 0xFFB040))
    d[3] = sprite_def(2, 3, 0, [box(-16, -16, 32, 32)], run, [centred(s, [0, 0, 1, 1])])
    # 4 wind particle
    run, s = images((8, 2, 0xD0E8FF))
    d[4] = sprite_def(9, 4, 25, [box(-4, -1, 8, 2, 0)], run, [centred(s, [0])])
    # 5 spinning NPC and its follower: animations 0 and 1 of 5 frames
    run, s = images((10, 10, 0x00E0E0), (10, 6, 0x00A0A0))
    d[5] = sprite_def(2, 5, 0, [box(-8, -8, 16, 16)], run, [centred(s, [0, 0, 1, 1, 0]), centred(s, [1, 1, 0, 0, 1])])
    # 6 NPC giving a star
    run, s = images((14, 14, 0xFF60C0), (14, 14, 0xC040A0))
    d[6] = sprite_def(2, 6, 0, [box(-16, -16, 32, 32)], run, [centred(s, [0, 0, 1, 1])])
    # 7 rescue sparkle (finite)
    run, s = images((4, 4, 0xFFFF60), (3, 3, 0xFFFFFF))
    d[7] = sprite_def(9, 7, 20, [box(-2, -2, 4, 4, 0)], run, [centred(s, [0, 1, 0, 1, 0, 1, 0, 1])])
    # 8 ship to rescue: box 0 body, box 1 approach zone; animation 1 once the line is fixed
    run, s = images((16, 10, 0xA0A0A0), (16, 10, 0x707070), (16, 10, 0x60C0FF))
    d[8] = sprite_def(2, 8, 0, [box(-7, -7, 14, 14), box(-32, -32, 64, 64)], run,
        [centred(s, [0, 0, 1, 1]), centred(s, [2, 2, 0, 0])])
    # 9 rescue line end
    run, s = images((6, 6, 0xFFFFFF))
    d[9] = sprite_def(2, 9, 5, [box(-3, -3, 6, 6, 0)], run, [centred(s, [0])])
    # 10 puff (animation 0) and explosion (animation 1)
    run, s = images((8, 8, 0xC8C8C8), (20, 20, 0xFF3000), (14, 14, 0xFF9000))
    d[10] = sprite_def(9, 10, 15, [box(-4, -4, 8, 8, 0)], run, [centred(s, [0]), centred(s, [1, 2])])
    # 11, 12 enemies
    run, s = images((16, 16, 0x602060), (16, 16, 0x803080))
    d[11] = sprite_def(5, 11, 0, [box(-8, -8, 16, 16)], run, [centred(s, [0, 1]), centred(s, [1, 0, 1, 0])])
    run, s = images((16, 16, 0x206020), (16, 16, 0x308030))
    d[12] = sprite_def(5, 12, 0, [box(-8, -8, 16, 16)], run, [centred(s, [0, 1]), centred(s, [1, 0, 1, 0])])
    # 13 enemy-death spark (finite)
    run, s = images((4, 4, 0xFF4040))
    d[13] = sprite_def(9, 13, 15, [box(-2, -2, 4, 4, 0)], run, [centred(s, [0] * 6)])
    # 14 wake spark: animation 0 and 1, both finite
    run, s = images((3, 3, 0xFFFFFF), (4, 4, 0xB0E0FF))
    d[14] = sprite_def(9, 14, 8, [box(-2, -2, 4, 4, 0)], run, [centred(s, [0] * 6), centred(s, [1] * 8)])
    # 15 title ship: 0 sail in, 1 idle, 2 sail in (port), 3 idle (port); drawn above its position
    run, s = images((48, 32, 0xE0E0E0), (48, 32, 0xC0C0C0))
    sail = [(i, 0, -32) for i in (0, 0, 1, 1)]
    d[15] = sprite_def(3, 15, 0, [box(0, -32, 48, 32)], run, [sail, [(0, 0, -32)], sail, [(0, 0, -32), (1, 0, -32)]])
    # 16 timed effect
    run, s = images((8, 8, 0x80FFFF))
    d[16] = sprite_def(9, 16, 15, [box(-4, -4, 8, 8, 0)], run, [centred(s, [0] * 4)])
    # 17 ship shadow, drawn 3 px up-left of the ship and behind it: 23 heading frames
    run, s = images((20, 12, 0x103050), (18, 14, 0x103050), (16, 16, 0x103050))
    d[17] = sprite_def(8, 17, 10, [box(-6, -6, 12, 12, 0)], run, [ship_frames(s)])
    # 18 enemy
    run, s = images((16, 16, 0x604020), (16, 16, 0x805030))
    d[18] = sprite_def(5, 18, 0, [box(-8, -8, 16, 16)], run, [centred(s, [0, 1]), centred(s, [1, 0, 1, 0])])
    # 19 unused
    run, s = images((4, 4, 0x808080))
    d[19] = sprite_def(9, 19, 0, [box(-2, -2, 4, 4, 0)], run, [centred(s, [0])])
    # 20 star-event sparkle, title particle (finite)
    run, s = images((3, 3, 0xFFE040), (2, 2, 0xFFFFC0))
    d[20] = sprite_def(9, 20, 20, [box(-2, -2, 4, 4, 0)], run, [centred(s, [0, 0, 1, 1, 0, 1])])
    # 21 hidden object of level 7 (starts invisible)
    run, s = images((14, 14, 0x9040FF), (14, 14, 0x6020C0))
    d[21] = sprite_def(2, 21, 0, [box(-16, -16, 32, 32)], run, [centred(s, [0, 0, 1, 1])])
    return [d[i] for i in range(22)]


# Every template a level's entries use or the code copies.
LEVEL_SPRITES = [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 20, 21]
TITLE_SPRITES = [15, 20]

# Entry rows: (type, col, row, dir, value). Dir: 0 down, 1 right, 2 up, 3 left (player heading;
# goal 0/2 horizontal, 1/3 vertical). Value: type 3 item id (0 = coins), type 8 ship group.
# Enemies 1, 11, 12, 18 and the timed effect 16: GameScreen.setSpriteState turns dir 0 into direction 4
# (the effect moves down) and dir 2 into direction 0 (up); 1 and 3 only turn the image.
# Enemies and effects sit in open water, 5 or more cells from every island, so the islands stay put.
# The goal entry cell is the bottom-left cell of its 3x3 footprint. Islanders, ships and the goal's
# centre sit 5 or more cells from the map edge, the player 4 or more: room to turn and to stop.
# islands: the most islands to place (fewer fit where entries leave no room); walls: some are long.
LEVELS = {
    1: dict(size=(30, 30), player=(5, 16, 2), goal=(22, 24, 0), islands=8,
        # the tutorial brings its own star sources to (6,11), (10,5), (15,7); a map NPC here could be
        # touched while the tutorial's next step is due, and that step would overwrite its event
        keep=[(5, 10), (6, 11), (9, 4), (10, 5), (14, 6), (15, 7)],
        entries=[]),
    2: dict(size=(30, 30), player=(4, 4, 1), goal=(22, 24, 0), islands=9,
        entries=[(6, 14, 8, 0, 0), (3, 8, 22, 0, 1), (8, 20, 16, 0, 1), (18, 14, 12, 0, 0),
            (12, 23, 19, 0, 0)]),
    3: dict(size=(30, 32), player=(4, 27, 2), goal=(22, 6, 1), islands=9,
        entries=[(3, 15, 15, 0, 2), (8, 7, 9, 0, 1), (18, 7, 24, 0, 0), (16, 13, 13, 0, 0)]),
    4: dict(size=(32, 32), player=(16, 27, 2), goal=(15, 6, 0), islands=10,
        entries=[(6, 6, 16, 0, 0), (3, 25, 14, 0, 3), (12, 19, 7, 0, 0)]),
    5: dict(size=(32, 32), player=(4, 4, 0), goal=(24, 26, 0), islands=10,
        entries=[(6, 25, 6, 0, 0), (8, 7, 25, 0, 1), (3, 16, 16, 0, 0), (1, 19, 13, 0, 0)]),
    6: dict(size=(34, 34), player=(17, 17, 1), goal=(5, 8, 0), islands=11, walls=True,
        entries=[(6, 6, 27, 0, 0), (6, 27, 6, 0, 0), (8, 27, 27, 0, 1), (3, 16, 6, 0, 4), (11, 16, 11, 0, 0),
            (18, 11, 9, 0, 0)]),
    7: dict(size=(34, 34), player=(5, 29, 2), goal=(26, 7, 1), islands=11, walls=True,
        entries=[(21, 26, 26, 0, 0), (6, 8, 7, 0, 0), (8, 18, 17, 0, 1), (3, 28, 16, 0, 5), (12, 28, 11, 0, 0),
            (16, 28, 21, 2, 0)]),
    8: dict(size=(36, 36), player=(18, 31, 2), goal=(17, 6, 0), islands=12, walls=True,
        entries=[(6, 6, 6, 0, 0), (6, 29, 6, 0, 0), (3, 6, 25, 0, 6), (8, 29, 24, 0, 1), (8, 18, 18, 0, 2),
            (1, 22, 18, 0, 0)]),
    9: dict(size=(36, 36), player=(4, 18, 1), goal=(28, 19, 1), islands=12, walls=True,
        entries=[(6, 10, 6, 0, 0), (3, 18, 29, 0, 7), (8, 26, 7, 0, 1), (8, 17, 12, 0, 2), (11, 17, 17, 0, 0),
            (16, 4, 14, 0, 0)]),
    10: dict(size=(36, 38), player=(5, 33, 2), goal=(28, 6, 1), islands=13, walls=True,
        entries=[(6, 6, 7, 0, 0), (6, 29, 31, 0, 0), (3, 18, 19, 0, 8), (8, 12, 28, 0, 1), (8, 26, 12, 0, 2),
            (18, 9, 33, 0, 0), (12, 25, 16, 0, 0)]),
    11: dict(size=(38, 38), player=(19, 19, 0), goal=(30, 32, 0), islands=14, walls=True,
        entries=[(6, 6, 6, 0, 0), (6, 31, 6, 0, 0), (3, 6, 31, 0, 9), (8, 19, 6, 0, 1), (8, 8, 19, 0, 2),
            (8, 30, 19, 0, 3), (1, 33, 25, 0, 0), (18, 25, 19, 0, 0)]),
    12: dict(size=(38, 40), player=(4, 4, 1), goal=(30, 34, 0), islands=15, walls=True,
        entries=[(6, 31, 6, 0, 0), (6, 6, 33, 0, 0), (3, 19, 20, 0, 10), (3, 28, 27, 0, 0), (8, 12, 12, 0, 1),
            (8, 26, 9, 0, 2), (8, 29, 15, 0, 2), (11, 32, 11, 0, 0), (12, 24, 35, 0, 0)]),
    13: dict(size=(40, 40), player=(20, 34, 2), goal=(19, 6, 0), islands=16, walls=True,
        entries=[(6, 6, 6, 0, 0), (6, 33, 6, 0, 0), (6, 6, 33, 0, 0), (3, 33, 33, 0, 0), (8, 12, 20, 0, 1),
            (8, 28, 20, 0, 2), (12, 26, 16, 0, 0), (16, 26, 35, 2, 0)]),
    14: dict(size=(40, 40), player=(4, 20, 1), goal=(32, 21, 1), islands=16, walls=True,
        entries=[(6, 10, 6, 0, 0), (6, 30, 33, 0, 0), (3, 20, 20, 0, 0), (3, 10, 33, 0, 0), (8, 30, 6, 0, 1),
            (8, 20, 10, 0, 2), (8, 20, 30, 0, 3), (1, 20, 15, 0, 0), (18, 19, 25, 0, 0)]),
    15: dict(size=(42, 42), player=(21, 21, 0), goal=(33, 35, 0), islands=18, walls=True,
        entries=[(6, 6, 6, 0, 0), (6, 35, 6, 0, 0), (6, 6, 35, 0, 0), (3, 21, 6, 0, 0), (3, 6, 21, 0, 0),
            (8, 35, 21, 0, 1), (8, 21, 35, 0, 2), (8, 29, 29, 0, 3), (11, 36, 17, 0, 0), (16, 4, 15, 0, 0)]),
}


class Lcg:
    """A fixed pseudo-random sequence, so the maps do not depend on Python's random module."""

    def __init__(self, seed):
        self.s = seed * 7919 + 17

    def next(self, n):
        self.s = (self.s * 1103515245 + 12345) & 0x7FFFFFFF
        return (self.s >> 8) % n


def goal_cells(gx, gy):
    return [(gx + i, gy - j) for i in range(3) for j in range(3)]


def level_grid(n, spec):
    w, h = spec['size']
    grid = [[ROCK if x in (0, w - 1) or y in (0, h - 1) else WATER for x in range(w)] for y in range(h)]
    keep = [spec['player'][:2]] + goal_cells(*spec['goal'][:2]) + [e[1:3] for e in spec['entries']] + spec.get('keep', [])
    rects = []
    rnd = Lcg(n)
    tries = 0
    while len(rects) < spec['islands'] and tries < 5000:
        tries += 1
        if spec.get('walls') and rnd.next(3) == 0:
            # a long wall, 1-2 cells thick
            long_, thick = 5 + rnd.next(6), 1 + rnd.next(2)
            iw, ih = (long_, thick) if rnd.next(2) == 0 else (thick, long_)
        else:
            iw, ih = 2 + rnd.next(3), 2 + rnd.next(3)
        # 4 free cells between islands, and to the border, kept cells and entries: room for the
        # ship's turning circle (about 60 px) and for stopping next to an islander or a ship
        ix, iy = 5 + rnd.next(w - 10 - iw + 1), 5 + rnd.next(h - 10 - ih + 1)
        if any(ix - 4 <= kx < ix + iw + 4 and iy - 4 <= ky < iy + ih + 4 for kx, ky in keep):
            continue
        if any(ix < rx + rw + 4 and rx < ix + iw + 4 and iy < ry + rh + 4 and ry < iy + ih + 4 for rx, ry, rw, rh in rects):
            continue
        rects.append((ix, iy, iw, ih))
    for ix, iy, iw, ih in rects:
        for y in range(iy, iy + ih):
            for x in range(ix, ix + iw):
                grid[y][x] = ROCK
    return grid


def map_entry(grid, entries, sprites):
    h, w = len(grid), len(grid[0])
    cells = bytearray()
    # rows from the last to the first, and in a row columns from the last to the first
    for y in range(h - 1, -1, -1):
        for x in range(w - 1, -1, -1):
            cells += struct.pack('>H', grid[y][x])
    # entry list: quadrant 0 only (all cells < 256), one group per row
    el = bytearray()
    if entries:
        el += struct.pack('>ih', (1 << 28) | len(entries), len(entries))
        for t, x, y, d, v in entries:
            el += bytes([t | d << 6, 1, x, y, v & 0xFF])
    else:
        el += struct.pack('>i', 0)
    entry_pos = 21 + len(cells)
    sprite_pos = entry_pos + len(el)
    head = struct.pack('>4xHHHBBbBBBBHH', entry_pos, sprite_pos, sprite_pos, 0, 0, -1, 0, 0, 0, 0,
        CELL << 9 | w, CELL << 9 | h)
    return head + bytes(cells) + bytes(el) + bytes([len(sprites)]) + bytes(sprites)


def level_entries(spec):
    px, py, pd = spec['player']
    gx, gy, gd = spec['goal']
    return [(0, px, py, pd, 0), (2, gx, gy, gd, 0)] + list(spec['entries'])


def clear_from(pack, n):
    """Removes entries n, n + 1, ... left by an older run (a pack is read until an entry is missing)."""
    while os.path.exists(os.path.join(RES, pack, str(n))):
        os.remove(os.path.join(RES, pack, str(n)))
        n += 1


def build():
    defs = build_sprites()
    maps = [map_entry([[WATER] * 15 for _ in range(20)], [], TITLE_SPRITES)]
    grids = {}
    for n in range(1, 16):
        grids[n] = level_grid(n, LEVELS[n])
        maps.append(map_entry(grids[n], level_entries(LEVELS[n]), LEVEL_SPRITES))
    tileset = struct.pack('>h', 2) + bytes([0, 0, 2]) + bytes([0, 1])
    config = maps + [tileset] + defs
    assert len(maps) == MAP_COUNT
    for i, e in enumerate(config):
        write('config.pak/%d' % i, e)
    shapes = struct.pack('>ibbBB', 0, 0, 0, CELL, CELL) + struct.pack('>ibbBB', 1, 0, 0, CELL, CELL)
    write('gameconfig', bytes([2]) + shapes + bytes([len(CONFIG_INDEX)] + CONFIG_INDEX)
        + bytes([2, len(TILE_IMAGES), len(sprite_images)]))
    for i, (w, h, rgb) in enumerate(TILE_IMAGES + sprite_images):
        write('img.pak/%d' % i, png(w, h, rgb))
    clear_from('config.pak', len(config))
    clear_from('img.pak', len(TILE_IMAGES) + len(sprite_images))
    return grids


if __name__ == '__main__':
    grids = build()
    if '-v' in sys.argv:
        for n in range(1, 16):
            print('level %d' % n)
            for row in grids[n]:
                print(''.join('#' if c else '.' for c in row))
