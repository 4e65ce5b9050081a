"""Stand-in for the stream servers an episode is played from (the player's direct servers HD-1, HD-2 and
multi-audio, and the embed servers), built from the shared catalogue and stubs/data/streams.json:
- megaplay.buzz (HD-1): the ani page with its data-id, getSources with its 'enc' field (the source
  JSON under AES-256-CBC with the app's own MegaPlay key and IV, URL-safe Base64), intro and outro;
  anikototv.to, the HD-1 fallback: search, watch page, episode list, server list, server link;
- the stream worker (stream-proxy.worker-one.example, stream-proxy.example) and stream-fallback.example
  (HD-2 via reanime, and the generic provider route);
- animedekho.app (multi-audio): search, series page with its seasons list, episode page with its
  player iframes and post id, the trdekho player answers; abyssplayer.com's embed page with its
  'datas'; enc-dec.app's dec-abyss (reads back what the embed page wrote); animesalt.cx/.ac/.ro
  episode pages (options-0 iframe, loadMi buttons); as-cdn1.top's video page and getVideo;
- the embed servers' pages (zokoanime.video, tryembed.us.cc, megaplay.buzz mal pages, vidnest.fun,
  cdn.4animo.xyz, yumezone.qzz.io, player.vidzee.wtf, player.vidlove.cc, 1embed.cc, cinemaos.tech,
  www.2embed.stream): a page with a <video> of the episode's stream, for a WebView;
- the stream hosts (megacloud.tv, flixcloud.cc, krussdomi.com, playhydrax.com, as-cdn1.top and the other
  provider hosts): an HLS master playlist with 1080p/720p/480p variants and audio tracks (the title's
  languages on multi-audio), media playlists and MPEG-TS segments cut, by looping, from the one
  placeholder video stubs/data/placeholder.mp4 (64x64 H.264, 1 s), and per audio track fragmented-MP4
  segments of silent PCM (played without a device decoder); the placeholder itself as the MP4 source.
A server has an episode when the title has aired it; dubs and multi-audio only for the titles
streams.json lists, and ReAnime lacks the titles it names."""
import base64
import gzip
import html as htmllib
import json as jsonlib
import os
import re
import struct
import urllib.parse

import base

DATA = base.load("streams.json")
MEGAPLAY_KEY = b"i?LMTAx0Q6,:}50U".ljust(32, b"\0")  # the app's MegaPlay key and IV (AnikotoResolver)
MEGAPLAY_IV = b"W0;27ToaUpl_P%'c"


# ── catalogue look-ups ───────────────────────────────────────────────────────────

def by_id(aid):
    return next((e for e in base.catalogue() if str(e["id"]) == str(aid)), None)


def by_mal(mal):
    return next((e for e in base.catalogue() if str(e["idMal"]) == str(mal)), None)


def by_tmdb(tmdb, season=1):
    return next((e for e in base.catalogue() if str(e["tmdb"]["id"]) == str(tmdb) and e["tmdb"]["season"] == season), None)


def aired(e):
    if e["episodes"]:
        return e["episodes"] if e["status"] != "RELEASING" or not e.get("airing") else e["airing"]["nextEpisode"] - 1
    return e["airing"]["nextEpisode"] - 1 if e.get("airing") else 0


def has(e, ep, audio, source="megaplay"):
    """Whether a server has the episode in that audio (sub, dub or multi)."""
    if e is None or not 1 <= int(ep) <= aired(e):
        return False
    if source == "reanime" and str(e["id"]) in DATA["reanime_missing"]:
        return False
    if audio == "dub":
        return int(ep) <= DATA["dubbed_episodes"].get(str(e["id"]), 0)
    if audio == "multi":
        return str(e["id"]) in DATA["multi_audio"]
    return True


def search(query, audio="sub"):
    q = " ".join(base.slug(query or "").split("-"))
    out = []
    for e in base.catalogue():
        names = [" ".join(base.slug(t).split("-")) for t in e["title"].values() if t]
        if q and any(q in n or n in q for n in names) and (audio != "multi" or str(e["id"]) in DATA["multi_audio"]):
            out.append(e)
    return sorted(out, key=lambda e: -e["popularity"])


def skip_times(e, ep):
    """Intro and outro of an episode in seconds, the same on every server and on AniSkip."""
    i = DATA["intro"]
    start = i["start_from"] + (e["id"] + int(ep)) % i["start_spread"]
    length = DATA["episode_seconds"]
    return {"intro": {"start": start, "end": start + i["length"]},
            "outro": {"start": length - DATA["outro_length"], "end": length}}


def token(e, ep, audio):
    return f"{e['id']}-{ep}-{audio}"


def from_token(tok):
    m = re.fullmatch(r"(\d+)-(\d+)-(sub|dub|multi)", tok)
    return (by_id(m.group(1)), int(m.group(2)), m.group(3)) if m else (None, 0, "")


def master_url(host, e, ep, audio):
    return f"https://{host}/hls/{token(e, ep, audio)}/master.m3u8"


# ── AES-256-CBC (encryption side of the app's MegaPlay decoder) ─────────────────

def _sbox():
    box, p, q = [0] * 256, 1, 1
    while True:
        p = p ^ ((p << 1) & 0xFF) ^ (0x1B if p & 0x80 else 0)
        q ^= q << 1
        q ^= q << 2
        q ^= q << 4
        q &= 0xFF
        if q & 0x80:
            q ^= 0x09
        x = q ^ ((q << 1) | (q >> 7)) ^ ((q << 2) | (q >> 6)) ^ ((q << 3) | (q >> 5)) ^ ((q << 4) | (q >> 4))
        box[p] = (x ^ 0x63) & 0xFF
        if p == 1:
            break
    box[0] = 0x63
    return box


SBOX = _sbox()


def _xtime(a):
    return ((a << 1) ^ 0x1B) & 0xFF if a & 0x80 else a << 1


def _expand(key):
    nk, rounds = len(key) // 4, len(key) // 4 + 6
    w = [list(key[i:i + 4]) for i in range(0, len(key), 4)]
    rcon = 1
    for i in range(nk, 4 * (rounds + 1)):
        t = list(w[i - 1])
        if i % nk == 0:
            t = [SBOX[b] for b in t[1:] + t[:1]]
            t[0] ^= rcon
            rcon = _xtime(rcon)
        elif nk > 6 and i % nk == 4:
            t = [SBOX[b] for b in t]
        w.append([a ^ b for a, b in zip(w[i - nk], t)])
    return [sum(w[r * 4:r * 4 + 4], []) for r in range(rounds + 1)]


def _encrypt_block(block, keys):
    s = [a ^ b for a, b in zip(block, keys[0])]
    for r in range(1, len(keys)):
        s = [SBOX[b] for b in s]
        s = [s[(i + 4 * (i % 4)) % 16] for i in range(16)]  # shift rows (column-major state)
        if r < len(keys) - 1:
            out = []
            for c in range(4):
                a = s[4 * c:4 * c + 4]
                t = a[0] ^ a[1] ^ a[2] ^ a[3]
                out += [a[i] ^ t ^ _xtime(a[i] ^ a[(i + 1) % 4]) for i in range(4)]
            s = out
        s = [a ^ b for a, b in zip(s, keys[r])]
    return bytes(s)


def megaplay_enc(obj):
    """The getSources 'enc' field: JSON, PKCS#7 padded, AES-256-CBC, URL-safe Base64."""
    data = jsonlib.dumps(obj).encode()
    data += bytes([16 - len(data) % 16]) * (16 - len(data) % 16)
    keys, prev, out = _expand(MEGAPLAY_KEY), MEGAPLAY_IV, b""
    for i in range(0, len(data), 16):
        prev = _encrypt_block([a ^ b for a, b in zip(data[i:i + 16], prev)], keys)
        out += prev
    return base64.urlsafe_b64encode(out).decode()


# ── MPEG-TS cut from the placeholder video ───────────────────────────────────────

def _placeholder():
    """The placeholder MP4's H.264 frames (Annex B) with SPS/PPS, its frame rate and sync flags."""
    with open(os.path.join(base.DATA, "placeholder.mp4"), "rb") as f:
        d = f.read()

    def box(name):
        i = d.find(name)
        return d[i + 4:i - 4 + struct.unpack(">I", d[i - 4:i])[0]]
    avcc = box(b"avcC")
    sps_len = struct.unpack(">H", avcc[6:8])[0]
    sps = avcc[8:8 + sps_len]
    pps = avcc[8 + sps_len + 3:8 + sps_len + 3 + struct.unpack(">H", avcc[9 + sps_len:11 + sps_len])[0]]
    stsz = box(b"stsz")
    count = struct.unpack(">I", stsz[8:12])[0]
    sizes = struct.unpack(f">{count}I", stsz[12:12 + 4 * count])
    offset = struct.unpack(">I", box(b"stco")[8:12])[0]  # one chunk holds every sample
    stss = box(b"stss")
    sync = set(struct.unpack(f">{struct.unpack('>I', stss[4:8])[0]}I", stss[8:]))
    mdhd = box(b"mdhd")
    scale, duration = struct.unpack(">II", mdhd[12:20])
    frames = []
    for n, size in enumerate(sizes):
        sample, nals, i = d[offset:offset + size], [], 0
        offset += size
        while i < len(sample):
            ln = struct.unpack(">I", sample[i:i + 4])[0]
            nals.append(sample[i + 4:i + 4 + ln])
            i += 4 + ln
        if n + 1 in sync:
            nals = [sps, pps] + nals
        frames.append((b"".join(b"\0\0\0\1" + x for x in [b"\x09\xf0"] + nals), n + 1 in sync))
    return frames, count * scale // duration


FRAMES, FPS = _placeholder()
PCM_RATE, PCM_CHUNK = 8000, 800  # silent 16-bit mono PCM in 0.1 s samples, played without a decoder
PTS_START = 126000
VIDEO_PID, PMT_PID = 0x100, 0x1000


def _crc32(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = (crc << 1) ^ 0x04C11DB7 if crc & 0x80000000 else crc << 1
            crc &= 0xFFFFFFFF
    return struct.pack(">I", crc)


def _psi(table_id, ext, body):
    sec = bytes([table_id]) + struct.pack(">HH", 0xB000 | (len(body) + 9), ext) + b"\xc1\x00\x00" + body
    return b"\x00" + sec + _crc32(sec)


def _ts(pid, data, cc, pcr=None, rai=False):
    out, pos, first = [], 0, True
    while first or pos < len(data):
        af = b""
        if first and (pcr is not None or rai):
            af = bytes([(0x40 if rai else 0) | (0x10 if pcr is not None else 0)])
            if pcr is not None:
                af += struct.pack(">IH", pcr >> 1, ((pcr & 1) << 15) | 0x7E00)
        room = 184 - (len(af) + 1 if af else 0)
        chunk = data[pos:pos + room]
        pos += len(chunk)
        need = room - len(chunk)
        if af:
            field = bytes([len(af) + need]) + af + b"\xff" * need
        elif need:
            field = b"\x00" if need == 1 else bytes([need - 1, 0]) + b"\xff" * (need - 2)
        else:
            field = b""
        out.append(bytes([0x47, (0x40 if first else 0) | pid >> 8, pid & 0xFF,
                          (0x30 if field else 0x10) | cc.get(pid, 0)]) + field + chunk)
        cc[pid] = (cc.get(pid, 0) + 1) & 15
        first = False
    return b"".join(out)


def _pes(stream_id, payload, pts):
    head = bytes([0x80, 0x80, 5, 0x21 | ((pts >> 29) & 0x0E), (pts >> 22) & 0xFF, ((pts >> 14) & 0xFE) | 1,
                  (pts >> 7) & 0xFF, ((pts << 1) & 0xFE) | 1])
    size = len(head) + len(payload)
    return b"\0\0\1" + bytes([stream_id]) + struct.pack(">H", size if size < 65536 else 0) + head + payload


def _span(index):
    seconds = DATA["segment_seconds"]
    return index * seconds, min((index + 1) * seconds, DATA["episode_seconds"])


def video_segment(index):
    """MPEG-TS of the placeholder's frames, looped over the segment's seconds."""
    start, end = _span(index)
    cc = {}
    pmt = struct.pack(">HH", 0xE000 | VIDEO_PID, 0xF000) + b"\x1b" + struct.pack(">HH", 0xE000 | VIDEO_PID, 0xF000)
    out = _ts(0, _psi(0, 1, struct.pack(">HH", 1, 0xE000 | PMT_PID)), cc) + _ts(PMT_PID, _psi(2, 1, pmt), cc)
    for n in range(start * FPS, end * FPS):
        data, key = FRAMES[n % len(FRAMES)]
        pts = PTS_START + n * 90000 // FPS
        out += _ts(VIDEO_PID, _pes(0xE0, data, pts), cc, pcr=pts - 63000, rai=key)
    return out


def _box(kind, *parts):
    body = b"".join(parts)
    return struct.pack(">I", 8 + len(body)) + kind + body


def _full(kind, version, flags, *parts):
    return _box(kind, struct.pack(">I", version << 24 | flags), *parts)


MATRIX = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)


def audio_init():
    """The fragmented-MP4 init segment of an audio track: silent PCM ('sowt'), mono, 8 kHz."""
    entry = _box(b"sowt", b"\0" * 6, struct.pack(">HHHIHHHHI", 1, 0, 0, 0, 1, 16, 0, 0, PCM_RATE << 16))
    stbl = _box(b"stbl", _full(b"stsd", 0, 0, struct.pack(">I", 1), entry), _full(b"stts", 0, 0, b"\0" * 4),
                _full(b"stsc", 0, 0, b"\0" * 4), _full(b"stsz", 0, 0, b"\0" * 8), _full(b"stco", 0, 0, b"\0" * 4))
    minf = _box(b"minf", _full(b"smhd", 0, 0, b"\0" * 4),
                _box(b"dinf", _full(b"dref", 0, 0, struct.pack(">I", 1), _full(b"url ", 0, 1))), stbl)
    mdia = _box(b"mdia", _full(b"mdhd", 0, 0, struct.pack(">IIIIHH", 0, 0, PCM_RATE, 0, 0x55C4, 0)),
                _full(b"hdlr", 0, 0, b"\0" * 4 + b"soun" + b"\0" * 12 + b"Sound\0"), minf)
    tkhd = _full(b"tkhd", 0, 7, struct.pack(">IIIII", 0, 0, 1, 0, 0) + b"\0" * 8 + struct.pack(">HHHH", 0, 0, 0x100, 0)
                 + MATRIX + struct.pack(">II", 0, 0))
    mvhd = _full(b"mvhd", 0, 0, struct.pack(">IIIIIH", 0, 0, 1000, 0, 0x10000, 0x100) + b"\0" * 10 + MATRIX
                 + b"\0" * 24 + struct.pack(">I", 2))
    mvex = _box(b"mvex", _full(b"trex", 0, 0, struct.pack(">IIIII", 1, 1, 0, 0, 0)))
    return _box(b"ftyp", b"iso6", struct.pack(">I", 0), b"iso6mp41") + _box(b"moov", mvhd, _box(b"trak", tkhd, mdia), mvex)


def audio_segment(index):
    """A fragment of silent PCM covering the segment's seconds."""
    start, end = _span(index)
    count = (end - start) * PCM_RATE // PCM_CHUNK

    def moof(offset):
        tfhd = _full(b"tfhd", 0, 0x020018, struct.pack(">III", 1, PCM_CHUNK, PCM_CHUNK * 2))
        tfdt = _full(b"tfdt", 1, 0, struct.pack(">Q", start * PCM_RATE))
        trun = _full(b"trun", 0, 0x000001, struct.pack(">Ii", count, offset))
        return _box(b"moof", _full(b"mfhd", 0, 0, struct.pack(">I", index + 1)), _box(b"traf", tfhd, tfdt, trun))
    head = moof(len(moof(0)) + 8)
    return head + _box(b"mdat", b"\0" * (count * PCM_CHUNK * 2))


# ── HLS playlists ────────────────────────────────────────────────────────────────

def languages(e, audio):
    if audio == "multi":
        return DATA["multi_audio"][str(e["id"])]
    return ["en"] if audio == "dub" else ["ja"]


def master(e, audio):
    lines = ["#EXTM3U", "#EXT-X-VERSION:4", "#EXT-X-INDEPENDENT-SEGMENTS"]
    for i, lang in enumerate(languages(e, audio)):
        lines.append(f'#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="pcm",NAME="{DATA["languages"][lang]}",LANGUAGE="{lang}",'
                     f'DEFAULT={"YES" if i == 0 else "NO"},AUTOSELECT=YES,CHANNELS="1",URI="audio/{lang}/index.m3u8"')
    for height, width, bandwidth in DATA["qualities"]:
        lines.append(f'#EXT-X-STREAM-INF:BANDWIDTH={bandwidth},RESOLUTION={width}x{height},FRAME-RATE={FPS}.000,'
                     f'CODECS="avc1.42c00a",AUDIO="pcm",NAME="{height}p"')
        lines.append(f"{height}/index.m3u8")
    return "\n".join(lines) + "\n"


def media_playlist(audio):
    seconds, total = DATA["segment_seconds"], DATA["episode_seconds"]
    lines = ["#EXTM3U", f"#EXT-X-VERSION:{7 if audio else 3}", f"#EXT-X-TARGETDURATION:{seconds}",
             "#EXT-X-MEDIA-SEQUENCE:0", "#EXT-X-PLAYLIST-TYPE:VOD"] + (['#EXT-X-MAP:URI="init.mp4"'] if audio else [])
    for i in range(-(-total // seconds)):
        lines += [f"#EXTINF:{min(seconds, total - i * seconds):.3f},", f"seg-{i}.{'m4s' if audio else 'ts'}"]
    return "\n".join(lines + ["#EXT-X-ENDLIST"]) + "\n"


M3U8 = "application/vnd.apple.mpegurl"


def stream_host(req):
    """/hls/{token}/master.m3u8, …/{height}/index.m3u8, …/audio/{lang}/index.m3u8, their seg-N.ts;
    /mp4/{token}.mp4 the placeholder itself."""
    m = re.fullmatch(r"/mp4/([\w-]+)\.mp4", req.path)
    if m:
        e, ep, audio = from_token(m.group(1))
        if not has(e, ep, audio):
            return base.not_found()
        with open(os.path.join(base.DATA, "placeholder.mp4"), "rb") as f:
            return base.Reply(200, f.read(), "video/mp4")
    m = re.fullmatch(r"/hls/([\w-]+)/(master\.m3u8|(\d+)/(index\.m3u8|seg-(\d+)\.ts)|audio/(\w+)/(index\.m3u8|init\.mp4|seg-(\d+)\.m4s))", req.path)
    if not m:
        return None
    e, ep, audio = from_token(m.group(1))
    if not has(e, ep, audio):
        return base.not_found("no such episode")
    if m.group(2) == "master.m3u8":
        return base.text(master(e, audio), M3U8)
    if m.group(3) and int(m.group(3)) not in [q[0] for q in DATA["qualities"]] or \
            m.group(6) and m.group(6) not in languages(e, audio):
        return base.not_found("no such rendition")
    if (m.group(4) or m.group(7)) == "index.m3u8":
        return base.text(media_playlist(bool(m.group(6))), M3U8)
    if m.group(7) == "init.mp4":
        return base.Reply(200, audio_init(), "video/mp4")
    index = int(m.group(5) or m.group(8))
    if index * DATA["segment_seconds"] >= DATA["episode_seconds"]:
        return base.not_found("no such segment")
    if m.group(3):
        return base.Reply(200, video_segment(index), "video/mp2t")
    return base.Reply(200, audio_segment(index), "video/iso.segment")


# ── HD-1: megaplay.buzz and anikototv.to ─────────────────────────────────────────

def data_id(e, ep, audio):
    return base64.urlsafe_b64encode(token(e, ep, audio).encode()).decode().rstrip("=")


def from_data_id(value):
    try:
        return from_token(base64.urlsafe_b64decode(value + "=" * (-len(value) % 4)).decode())
    except ValueError:
        return None, 0, ""


def player_page(title, stream, extra=""):
    return base.html(f"""<!DOCTYPE html><html><head><meta charset="utf-8"><title>{htmllib.escape(title)}</title>
<style>body{{margin:0;background:#000}}video{{width:100%;height:100vh}}</style></head>
<body><div id="player" {extra}><video id="video" controls autoplay playsinline src="{stream}"></video></div></body></html>""")


def megaplay(req):
    m = re.fullmatch(r"/stream/(ani|mal)/(\d+)/(\d+)/(sub|dub)", req.path)
    if m:
        e = by_id(m.group(2)) if m.group(1) == "ani" else by_mal(m.group(2))
        ep, audio = int(m.group(3)), m.group(4)
        if not has(e, ep, audio):
            return base.html("<html><body><p>We couldn't find this episode.</p></body></html>", 404)
        title = f"{e['title']['english']} Episode {ep}"
        return player_page(title, master_url("megacloud.tv", e, ep, audio),
                           f'data-id="{data_id(e, ep, audio)}" data-server="{req.query.get("server", req.query.get("s", "tcdn"))}"')
    m = re.fullmatch(r"/stream/s-2/([\w-]+)/(sub|dub)", req.path)
    if m:  # the player link anikototv.to hands out
        e, ep, audio = from_data_id(m.group(1))
        if not has(e, ep, audio):
            return base.not_found()
        return player_page(e["title"]["english"], master_url("megacloud.tv", e, ep, audio), f'data-id="{m.group(1)}"')
    if req.path == "/stream/getSources":
        e, ep, audio = from_data_id(req.query.get("id", ""))
        if not has(e, ep, audio):
            return base.json({"status": False, "message": "not found"}, 404)
        times = skip_times(e, ep)
        return base.json({"enc": megaplay_enc({"file": master_url("megacloud.tv", e, ep, audio), "type": "hls"}),
                          "tracks": [], "intro": times["intro"], "outro": times["outro"], "server": 1})
    return None


def anikototv(req):
    root = "https://anikototv.to"
    if req.path == "/filter":
        items = "".join(f'<div class="item"><div class="ani poster"><a href="{root}/watch/{base.slug(e["title"]["english"])}-{e["id"]}">'
                        f'<img src="https://anikototv.to/poster/{e["id"]}.jpg"></a></div><div class="info">'
                        f'<a class="name d-title" href="{root}/watch/{base.slug(e["title"]["english"])}-{e["id"]}">'
                        f'{htmllib.escape(e["title"]["english"])}</a></div></div>' for e in search(req.query.get("keyword", "")))
        return base.html(f'<html><body><div class="ani items">{items}</div></body></html>')
    m = re.fullmatch(r"/watch/[\w-]*?-(\d+)", req.path)
    if m:
        e = by_id(m.group(1))
        if e is None:
            return base.not_found()
        return base.html(f'<html><body><div id="watch-main" data-id="{e["id"]}" data-url="{root}{req.path}">'
                         f'<h1 class="title">{htmllib.escape(e["title"]["english"])}</h1></div></body></html>')
    m = re.fullmatch(r"/ajax/episode/list/(\d+)", req.path)
    if m:
        e = by_id(m.group(1))
        if e is None:
            return base.json({"status": 404, "result": ""}, 404)
        eps = "".join(f'<li><a href="#" data-num="{n}" data-ids="{e["id"]}-{n}" data-sub="1" '
                      f'data-dub="{int(has(e, n, "dub"))}" title="Episode {n}">{n}</a></li>' for n in range(1, aired(e) + 1))
        return base.json({"status": 200, "result": f'<div class="episodes"><ul class="ep-range">{eps}</ul></div>'})
    if req.path == "/ajax/server/list":
        m = re.fullmatch(r"(\d+)-(\d+)", req.query.get("servers", ""))
        e = by_id(m.group(1)) if m else None
        if e is None or not has(e, int(m.group(2)), "sub"):
            return base.json({"status": 404, "result": ""}, 404)
        blocks = "".join(f'<div class="servers servers-{a}" data-type="{a}"><ul><li class="server" '
                         f'data-link-id="{data_id(e, m.group(2), a)}">MegaPlay</li></ul></div>'
                         for a in ("sub", "dub") if has(e, int(m.group(2)), a))
        return base.json({"status": 200, "result": blocks})
    if req.path == "/ajax/server":
        e, ep, audio = from_data_id(req.query.get("get", ""))
        if not has(e, ep, audio):
            return base.json({"status": 404, "result": None}, 404)
        return base.json({"status": 200, "result": {"url": f"https://megaplay.buzz/stream/s-2/{req.query['get']}/{audio}",
                                                     "skip_data": skip_times(e, ep)}})
    return None


# ── HD-2: the stream worker (reanime and the generic provider route) ─────────────

PROVIDER_HOSTS = {"anikoto": "megacloud.tv", "reanime": "flixcloud.cc", "kaa": "krussdomi.com",
                  "anibd": "playeng.animeapps.top", "aniwaves": "aniwave.to", "anizone": "anizone.to"}


def worker_answer(provider, aid, audio, ep):
    e = by_id(aid)
    if provider not in PROVIDER_HOSTS or audio not in ("sub", "dub") or not has(e, ep, audio, provider):
        return base.json({"success": False, "error": "episode not found"}, 404)
    host = PROVIDER_HOSTS[provider]
    times = skip_times(e, ep)
    if provider == "reanime":
        return base.json({"success": True, "streams": [
            {"server": "HD-2", "url": master_url("flixcloud.cc", e, ep, audio), "referer": "https://flixcloud.cc/", "type": "hls"},
            {"server": "HD-1", "url": master_url("megacloud.tv", e, ep, audio), "referer": "https://megacloud.tv/", "type": "hls"}]})
    return base.json({"success": True, "server": provider, "stream_url": master_url(host, e, ep, audio),
                      "headers": {"Referer": f"https://{host}/"}, "subtitles": [], **times})


def worker(req):
    m = re.fullmatch(r"/watch/(\w+)/(\d+)/(\w+)/\w+-(\d+)", req.path)
    if m:
        return worker_answer(m.group(1), m.group(2), m.group(3), int(m.group(4)))
    if req.host == "stream-fallback.example" and req.path == "/api/anivexa":
        q = req.query
        return worker_answer(q.get("provider", ""), q.get("id", "0"), q.get("audio", "sub"), int(q.get("ep", "0") or 0))
    return None


# ── Multi-audio: animedekho.app, abyssplayer.com, enc-dec.app, animesalt, as-cdn ──

def series_of(slug):
    """Catalogue entries of the series whose slug is given, by season."""
    return sorted((e for e in base.catalogue() if base.series_slug(e) == slug), key=lambda e: e["tmdb"]["season"])


def episode_of(slug, season, ep):
    e = next((x for x in series_of(slug) if x["tmdb"]["season"] == int(season)), None)
    return e if has(e, int(ep), "multi") else None


def post_id(e, ep):
    return e["id"] * 100000 + int(ep)


def abyss_link(e, ep):
    return f"https://abyssplayer.com/?v={base64.urlsafe_b64encode(token(e, ep, 'multi').encode()).decode().rstrip('=')}"


def ascdn_link(e, ep):
    return f"https://as-cdn1.top/video/{token(e, ep, 'multi').encode().hex()}"


def animedekho(req):
    root = "https://animedekho.app"
    if req.path == "/" and "s" in req.query:
        found = {base.series_slug(e): e for e in search(req.query["s"], "multi")}
        items = "".join(f'<li><article class="post movies"><h2 class="entry-title">{htmllib.escape(e["title"]["english"])}</h2>'
                        f'<a href="{root}/serie/{slug}/" class="lnk-blk"></a></article></li>' for slug, e in found.items())
        return base.html(f'<html><body class="search"><ul class="post-lst">{items}</ul>'
                         f'{"" if items else "<p>Nothing found for your search.</p>"}</body></html>')
    if req.path == "/" and "trdekho" in req.query:
        pid, n = int(req.query.get("trid", "0") or 0), int(req.query.get("trdekho", "0") or 0)
        e = by_id(pid // 100000)
        if not has(e, pid % 100000, "multi") or n > 1:
            return base.html("<html><body></body></html>", 404)
        link = abyss_link(e, pid % 100000) if n == 0 else ascdn_link(e, pid % 100000)
        return base.html(f'<html><body><iframe src="{link}" frameborder="0" allowfullscreen></iframe></body></html>')
    m = re.fullmatch(r"/serie/([\w-]+)/", req.path)
    if m:
        seasons = [e for e in series_of(m.group(1)) if str(e["id"]) in DATA["multi_audio"]]
        if not seasons:
            return base.not_found()
        lists = "".join(f'<ul class="seasons-lst anm-a" data-season="{e["tmdb"]["season"]}">' + "".join(
            f'<li><a href="{root}/epi/{m.group(1)}-{e["tmdb"]["season"]}x{n}/"><span>S{e["tmdb"]["season"]}-E{n}</span>'
            f'<h3 class="title">Episode {n}</h3></a></li>' for n in range(1, aired(e) + 1)) + "</ul>" for e in seasons)
        return base.html(f'<html><body class="serie postid-{seasons[0]["id"]}"><h1>{htmllib.escape(seasons[0]["title"]["english"])}'
                         f'</h1>{lists}</body></html>')
    m = re.fullmatch(r"/epi/([\w-]+)-(\d+)x(\d+)/", req.path)
    if m:
        e = episode_of(m.group(1), m.group(2), m.group(3))
        if e is None:
            return base.html("<html><body><h1>Page not found</h1></body></html>", 404)
        ep = int(m.group(3))
        return base.html(f'<html><body class="episode-template-default single postid-{post_id(e, ep)}">'
                         f'<h1>{htmllib.escape(e["title"]["english"])} {m.group(2)}x{ep}</h1><div class="video-player">'
                         f'<div class="video aa-tb hdd on" id="options-0"><iframe class="serversel" src="{abyss_link(e, ep)}" '
                         f'frameborder="0" allowfullscreen></iframe></div></div></body></html>')
    return None


def abyss(req):
    m = re.fullmatch(r"([\w-]+)", req.query.get("v", ""))
    e, ep, audio = from_data_id(m.group(1)) if m else (None, 0, "")
    if req.path != "/" or not has(e, ep, audio):
        return base.html("<html><body>Video not found</body></html>", 404)
    sources = [{"type": f"{q[0]}p", "codec": "h264", "status": True, "url": master_url("playhydrax.com", e, ep, "multi")}
               for q in DATA["qualities"][:1]]
    sources.append({"type": "360p", "codec": "h264", "status": True, "url": f"https://playhydrax.com/mp4/{token(e, ep, 'multi')}.mp4"})
    datas = base64.b64encode(jsonlib.dumps({"slug": token(e, ep, "multi"), "sources": sources}).encode()[::-1]).decode()
    return base.html(f'<html><head><script>const datas = "{datas}";</script></head><body><div id="player"></div></body></html>')


def enc_dec(req):
    if req.path != "/api/dec-abyss" or req.method != "POST":
        return None
    try:
        decoded = jsonlib.loads(base64.b64decode(req.json()["text"])[::-1])
    except (ValueError, KeyError, TypeError):
        return base.json({"status": 400, "error": "cannot decode"}, 400)
    return base.json({"status": 200, "result": {"slug": decoded["slug"], "sources": decoded["sources"]}})


def animesalt(req):
    m = re.fullmatch(r"/episode/([\w-]+)-(\d+)x(\d+)/", req.path)
    if not m:
        return None
    e = episode_of(m.group(1), m.group(2), m.group(3))
    if e is None:
        return base.html("<html><body><h1>Page not found</h1></body></html>", 404)
    ep = int(m.group(3))
    other = base64.b64encode(f'<iframe src="{abyss_link(e, ep)}" frameborder="0"></iframe>'.encode()).decode()
    return base.html(f'<html><body><h1>{htmllib.escape(e["title"]["english"])}</h1>'
                     f'<div class="server-btns"><button class="server-btn"><span class="server-info">Multi Audio</span></button>'
                     f'<button class="server-btn" onclick="loadMi({{ value: \'{other}\' }})"><span class="server-info">Abyss</span></button></div>'
                     f'<div class="video aa-tb hdd on" id="options-0"><iframe data-src="{ascdn_link(e, ep)}" frameborder="0"></iframe></div>'
                     f'</body></html>')


def ascdn(req):
    m = re.fullmatch(r"/video/([0-9a-f]+)", req.path)
    hexed = m.group(1) if m else req.query.get("data", "") if req.path == "/player/index.php" else None
    if hexed is None:
        return None
    try:
        e, ep, audio = from_token(bytes.fromhex(hexed).decode())
    except ValueError:
        e, ep, audio = None, 0, ""
    if not has(e, ep, audio):
        return base.json({"error": "video not found"}, 404)
    if m:
        return player_page(e["title"]["english"], master_url("as-cdn1.top", e, ep, audio))
    return base.json({"hls": True, "videoSource": master_url("as-cdn1.top", e, ep, audio),
                      "securedLink": master_url("as-cdn1.top", e, ep, audio)})


# ── Embed servers: a page with the episode's video, for the WebView ───────────────

EMBEDS = [  # host, path pattern, how the id is read
    ("zokoanime.video", r"/stream/mal/(\d+)/(\d+)/(sub|dub)", by_mal),
    ("tryembed.us.cc", r"/embed/anime/mal/(\d+)/(\d+)/(sub|dub)", by_mal),
    ("vidnest.fun", r"/anime/(\d+)/(\d+)/(sub|dub)", by_id),
    ("cdn.4animo.xyz", r"/embed/hd-2/ani/(\d+)/(\d+)/(sub|dub)", by_id),
    ("yumezone.qzz.io", r"/embed/megaplay/ani/(\d+)/(\d+)/(sub|dub)", by_id),
    ("player.vidzee.wtf", r"/embed/tv/(\d+)/1/(\d+)()", by_tmdb),
    ("player.vidlove.cc", r"/embed/tv/(\d+)/1/(\d+)()", by_tmdb),
    ("1embed.cc", r"/embed/tv/(\d+)/1/(\d+)()", by_tmdb),
    ("cinemaos.tech", r"/player/(\d+)/1/(\d+)()", by_tmdb),
    ("www.2embed.stream", r"/embed/tv/(\d+)/1/(\d+)()", by_tmdb),
]


def embed(req):
    for host, pattern, find in EMBEDS:
        m = re.fullmatch(pattern, req.path) if host == req.host else None
        if m:
            e, ep, audio = find(m.group(1)), int(m.group(2)), m.group(3) or "sub"
            if not has(e, ep, audio):
                return base.html("<html><body><p>Episode not available.</p></body></html>", 404)
            return player_page(f"{e['title']['english']} Episode {ep}", master_url(host, e, ep, audio))
    return None


STREAM_HOSTS = ["megacloud.tv", "flixcloud.cc", "playhydrax.com", "as-cdn1.top"] + \
    sorted(set(PROVIDER_HOSTS.values()) - {"megacloud.tv", "flixcloud.cc"}) + [h for h, _, _ in EMBEDS]

base.route(STREAM_HOSTS, stream_host)
base.route("megaplay.buzz", megaplay)
base.route("anikototv.to", anikototv)
base.route(["stream-proxy.worker-one.example", "stream-proxy.example", "stream-fallback.example"], worker)
base.route("animedekho.app", animedekho)
base.route("abyssplayer.com", abyss)
base.route("enc-dec.app", enc_dec)
base.route(["animesalt.cx", "animesalt.ac", "animesalt.ro"], animesalt)
base.route("as-cdn1.top", ascdn)
base.route([h for h, _, _ in EMBEDS], embed)
