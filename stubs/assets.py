"""Stand-in for the profile's picture sources and the chat's GIFs:
- assets-mirror-one/two/three.example: the avatar and banner lists the pickers load (avatars.json,
  banners.json; each mirror's banners point at its own /banners/ files, which it serves);
- api.dicebear.com: avatars by style and seed (png; svg for the picker's fallback);
- picsum.photos: the bundled banners (/seed/<s>/<w>/<h>, a picture of that size);
- decorations.example: the avatar decorations of the closet (/avatar-decorations/<file>, an animated
  PNG ring with a clear middle, for the file names the app's decoration catalogue lists);
- media.giphy.com: the GIF picker's built-in GIFs (placeholder pictures). The Giphy key stays a
  placeholder, so api.giphy.com has no stand-in and the picker keeps its built-in list.

The lists are in stubs/data/assets.json."""
import math
import re
import struct
import zlib

import base

DATA = base.load("assets.json")
MIRRORS = ["assets-mirror-one.example", "assets-mirror-two.example", "assets-mirror-three.example"]


def mirror(req):
    if req.path == "/avatars.json":
        return base.json(DATA["avatars"])
    if req.path == "/banners.json":
        return base.json([{"id": b["id"], "category": b["category"], "url": f"https://{req.host}/banners/{b['file']}"}
                          for b in DATA["banners"]])
    m = re.fullmatch(r"/banners/([\w.-]+)", req.path)
    if m and any(b["file"] == m.group(1) for b in DATA["banners"]):
        return base.Reply(200, base.png(req.host + req.path, 1200, 400), "image/png", {"Cache-Control": "max-age=86400"})
    return base.not_found()


def dicebear(req):
    m = re.fullmatch(r"/\d+\.x/([a-z-]+)/(png|svg)", req.path)
    if not m:
        return base.not_found()
    seed = m.group(1) + "/" + req.query.get("seed", "")
    if m.group(2) == "png":
        return base.Reply(200, base.png(seed, 128, 128), "image/png")
    r, g, b = base.colour(seed)
    return base.text(f'<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 128 128"><circle cx="64" cy="64" r="64" '
                     f'fill="rgb({r},{g},{b})"/></svg>', "image/svg+xml")


def picsum(req):
    m = re.fullmatch(r"/seed/([^/]+)/(\d+)/(\d+)", req.path)
    if not m:
        return base.not_found()
    width, height = min(int(m.group(2)), 2000), min(int(m.group(3)), 2000)
    return base.Reply(200, base.png(req.path, width, height), "image/png")


def ring_apng(seed, size=120, frames=2):
    """An animated PNG of a ring in one colour (its width changing per frame); the middle stays clear."""
    r, g, b = base.colour(seed)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    def pixels(k):
        c, inner = size / 2, size * (0.40 - 0.03 * k)
        rows = []
        for y in range(size):
            row = bytearray(b"\0")
            for x in range(size):
                row += bytes((r, g, b, 255)) if inner <= math.hypot(x + 0.5 - c, y + 0.5 - c) <= c else b"\0\0\0\0"
            rows.append(bytes(row))
        return zlib.compress(b"".join(rows))

    out = [b"\x89PNG\r\n\x1a\n", chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0)),
           chunk(b"acTL", struct.pack(">II", frames, 0))]
    seq = 0
    for k in range(frames):
        out.append(chunk(b"fcTL", struct.pack(">IIIIIHHBB", seq, size, size, 0, 0, 1, 2, 0, 0)))
        seq += 1
        if k == 0:
            out.append(chunk(b"IDAT", pixels(k)))
        else:
            out.append(chunk(b"fdAT", struct.pack(">I", seq) + pixels(k)))
            seq += 1
    out.append(chunk(b"IEND", b""))
    return b"".join(out)


def decoration(req):
    prefix = "/avatar-decorations/"
    name = req.path[len(prefix):] if req.path.startswith(prefix) else None
    if name not in DATA["decorations"]:
        return base.not_found()
    return base.Reply(200, ring_apng(name), "image/png", {"Cache-Control": "max-age=86400"})


base.route(MIRRORS, mirror)
base.route("api.dicebear.com", dicebear)
base.route("picsum.photos", picsum)
base.route("decorations.example", decoration)
base.route("media.giphy.com", base.image)
