"""Shared pieces of the stand-in server (stubs/server.py): the request a stand-in gets, the replies it
gives, the route table, the shared catalogue in stubs/data and the placeholder images and video.

A stand-in module calls route(hosts, handler) at import. handler(req) returns a Reply, or None when the
request is not its own (then the next stand-in for that host is asked; none left: 404)."""
import hashlib
import json as jsonlib
import os
import struct
import threading
import urllib.parse
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
PORT = int(os.environ.get("STUBS_PORT", "8899"))
LOCAL = "localhost"  # requests sent straight to this server (Supabase), not through the proxy
ANON_KEY = "stand-in-anon-key"  # the Supabase anon key of the stand-in (-Dsupabase.anon.key)

ROUTES = {}  # host -> [handler, ...]
LOCK = threading.RLock()  # stand-ins that keep state take it while they change it


def route(hosts, handler):
    for h in ([hosts] if isinstance(hosts, str) else hosts):
        ROUTES.setdefault(h.lower(), []).append(handler)
    return handler


class Request:
    def __init__(self, method, host, target, headers, body, handler):
        self.method, self.host, self.headers, self.body = method, host.lower(), headers, body
        split = urllib.parse.urlsplit(target)
        self.path = urllib.parse.unquote(split.path) or "/"
        self.raw_path = split.path or "/"
        self.query = {k: v[-1] for k, v in urllib.parse.parse_qs(split.query, keep_blank_values=True).items()}
        self.query_list = urllib.parse.parse_qsl(split.query, keep_blank_values=True)
        self.handler = handler  # the http.server handler, for stand-ins that take the socket over

    def header(self, name, default=None):
        return self.headers.get(name, default)

    def json(self):
        return jsonlib.loads(self.body or b"null")

    def form(self):
        return {k: v[-1] for k, v in urllib.parse.parse_qs(self.body.decode(), keep_blank_values=True).items()}


class Reply:
    def __init__(self, status=200, body=b"", ctype="application/octet-stream", headers=None):
        self.status, self.body, self.headers = status, body if isinstance(body, bytes) else body.encode(), dict(headers or {})
        self.headers.setdefault("Content-Type", ctype)


class TakenOver(Reply):
    """Returned by a stand-in that has taken the connection over (a WebSocket); nothing more is written."""


def json(obj, status=200, headers=None):
    return Reply(status, jsonlib.dumps(obj), "application/json; charset=utf-8", headers)


def text(s, ctype="text/plain; charset=utf-8", status=200, headers=None):
    return Reply(status, s, ctype, headers)


def html(s, status=200):
    return text(s, "text/html; charset=utf-8", status)


def redirect(url, status=302):
    return Reply(status, b"", "text/plain", {"Location": url})


def not_found(what="not found"):
    return json({"error": what}, 404)


def load(name):
    """A JSON file of stubs/data, read once."""
    with LOCK:
        if name not in _loaded:
            with open(os.path.join(DATA, name), encoding="utf-8") as f:
                _loaded[name] = jsonlib.load(f)
        return _loaded[name]


_loaded = {}


def catalogue():
    """The anime titles every stand-in shares (stubs/data/catalogue.json)."""
    return load("catalogue.json")["anime"]


def colour(seed):
    """A strong colour taken from a text, so each picture tells itself apart."""
    d = hashlib.md5(seed.encode()).digest()
    h, = struct.unpack(">H", d[:2])
    import colorsys
    r, g, b = colorsys.hsv_to_rgb((h % 360) / 360.0, 0.65, 0.45 + d[2] / 255.0 * 0.35)
    return int(r * 255), int(g * 255), int(b * 255)


def png(seed, width=60, height=90):
    """A plain PNG of one colour, the colour taken from seed (an image's path)."""
    row = b"\x00" + bytes(colour(seed)) * width
    raw = zlib.compress(row * height)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


def image(req):
    """The placeholder picture for any image URL: one solid colour from the path."""
    return Reply(200, png(req.host + req.path), "image/png", {"Cache-Control": "max-age=86400"})



def slug(s):
    return "-".join("".join(c if c.isalnum() else " " for c in s.lower()).split())


def series_slug(entry):
    """The slug of a title's series: its first season's English title (shared by the stream stand-ins)."""
    first = min((e for e in catalogue() if e["tmdb"]["id"] == entry["tmdb"]["id"]), key=lambda e: e["tmdb"]["season"])
    return slug(first["title"]["english"])
