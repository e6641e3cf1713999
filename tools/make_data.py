#!/usr/bin/env python3
"""Writes the game's data resources into src/main/resources: the three lanes (lane0.bin to
lane2.bin, the layout that Geometry.decodeInto reads), the sprite set (sprites.bin, the layout
that TileMap.load reads) and the blank placeholder images and sounds.
Run from the project root: python3 tools/make_data.py"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
F = 4096


def fx(v):
    return struct.pack('<i', int(round(v * F)))


def vert(x, y, z):
    return fx(x) + fx(y) + fx(z)


def u8(n):
    return struct.pack('B', n)


def face(code, flags, a, p1, b):
    return u8(code) + u8(flags) + vert(*a) + vert(*p1) + vert(*b)


def ring_axis():
    # normal of the ramp plane, rising 2 over 4 units
    n = (0.0, 4.0, 2.0)
    l = math.sqrt(sum(c * c for c in n))
    return tuple(c / l for c in n)


def ramp_point(x, f):
    return (x, -2.0 * f, 10.0 + 4.0 * f)


def lane(phase):
    d = struct.pack('<H', 0)
    d += vert(0, 10, 0)                      # gravity
    d += vert(0, -20, 4)                     # light point
    d += vert(0, -0.6, 0.5)                  # launch point, clear of the floor
    d += fx(0.25)                            # ball radius
    d += vert(1.2, 0, 0)                     # launch line: width 1.2 along x
    d += vert(0, 0, 1)                       # forward
    # heads: 0 the tray line, 1 the return chute's start and the point behind it
    d += u8(2) + u8(0) + u8(8) + vert(1.9, -0.25, 0.2) + vert(1.9, -0.25, 6)
    d += u8(1) + u8(8) + vert(-1.9, -0.3, 12) + vert(-1.9, -0.3, 16)
    # chute faces: floor and end wall, surface 1
    d += u8(2) + face(1, 1, (-2.2, 0, 13), (-2.2, 0, -0.2), (-1.6, 0, -0.2))
    d += face(2, 1, (-1.6, -1, -0.2), (-2.2, -1, -0.2), (-2.2, 0, -0.2))
    # camera: type, position, angles about x, y, z, field of view
    d += u8(1) + u8(0) + vert(0, -2.2, -3.0) + fx(0.35) + fx(0) + fx(0) + fx(1.2)
    # outline row: the lane's centre line, far end first
    d += u8(1) + u8(3) + vert(0, -2, 14) + vert(0, 0, 10) + vert(0, 0, 0)
    # lane faces: floor and ramp; bit 6 takes shadows
    d += u8(2) + face(1, 0x40, (-1.5, 0, 10), (-1.5, 0, 0), (1.5, 0, 0))
    d += face(2, 0x40, (-1.5, -2, 14), (-1.5, 0, 10), (1.5, 0, 10))
    d += u8(0)                               # rails
    if phase == 2:                           # nine passing points, not solid, reported
        d += u8(9)
        for i in range(9):
            d += u8(i + 1) + u8(0x18) + vert((i % 3 - 1) * 0.6, -0.25, 3 + (i // 3) * 1.5)
    else:
        d += u8(0)
    if phase == 0:                           # cylinders: the two side rails, occluders
        d += u8(2)
        for i, x in enumerate((-1.5, 1.5)):
            d += u8(i + 1) + u8(0x20) + vert(x, -0.15, 0) + vert(0, 0, 1) + fx(10) + fx(0.15)
    else:
        d += u8(0)
    d += u8(0) + u8(0) + u8(0)               # discs, roots, tails
    if phase == 1:                           # cones: a post in the middle of the lane
        d += u8(1) + u8(1) + u8(0x20) + vert(0.9, 0, 6) + vert(0, -1, 0) + fx(0.6) + fx(0.4) + fx(0.1)
    else:
        d += u8(0)
    d += u8(0)                               # spheres
    rings = [(10, 0, 0.2), (20, -0.8, 0.45), (30, 0.8, 0.45), (50, 0, 0.7)]
    d += u8(len(rings))
    for code, x, f in rings:
        d += u8(code) + u8(0) + vert(*ramp_point(x, f)) + vert(*ring_axis()) + fx(0.45)
    if phase == 2:                           # markers 1 to 9, one point each
        d += u8(9)
        for i in range(9):
            d += u8(i + 1) + u8(1) + u8(3) + u8(i + 1)
    else:
        d += u8(0)
    return d


def png(w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    def chunk(t, b):
        return struct.pack('>I', len(b)) + t + b + struct.pack('>I', zlib.crc32(t + b) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def sprites():
    def s(t):
        b = t.encode()
        return struct.pack('>H', len(b)) + b
    d = u8(1) + u8(3) + s('/lane.png') + s('/ball.png') + s('/spark.png')
    # frames: pieces of image, palette, transform, x, y, width, height
    frames = [[(0, 0, 0, -60, 0, 120, 100)], [(1, 0, 0, 0, 0, 32, 32)],
              [(2, 0, 0, -4, -4, 8, 8)], [(2, 0, 0, -2, -2, 4, 4)]]
    d += u8(len(frames))
    for pieces in frames:
        d += u8(len(pieces))
        for p in pieces:
            d += struct.pack('>BBBhhhh', *p)
    # sequences: frames of frame id, duration, x, y, flags
    seqs = [[(0, 0, 0, 0, 0)], [(1, 0, 0, 0, 0)], [(2, 2, 0, 0, 0), (3, 2, 0, 0, 0)]]
    d += u8(len(seqs))
    for fr in seqs:
        d += u8(len(fr))
        for f in fr:
            d += struct.pack('>BBhhB', *f)
    return d


def wav():
    data = b'\x80' * 800
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


def midi():
    track = b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


files = {'lane%d.bin' % p: lane(p) for p in range(3)}
files.update({'sprites.bin': sprites(), 'icon.png': png(16, 16, (0, 0, 0, 255)),
              'lane.png': png(120, 100, (60, 40, 20, 255)), 'ball.png': png(32, 32, (230, 230, 230, 255)),
              'spark.png': png(8, 8, (255, 255, 0, 255)), 'hit.wav': wav(), 'ring.wav': wav(), 'menu.mid': midi()})
for name, data in files.items():
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
