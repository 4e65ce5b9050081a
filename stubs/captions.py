"""Stand-in for the caption and skip-time services the player calls:
- rest.opensubtitles.org: the episode search (/search/episode-N/query-Q/season-S) and the title search
  (/search/query-Q with "SxxEyy"), one result per caption language of a catalogue title's aired
  episode; dl.opensubtitles.org: the caption file itself, gzip-compressed SRT, its lines made from
  stubs/data/captions.json and the title's cast, timed over the episode's length;
- translate.googleapis.com (translate_a/single, client=gtx): a caption line in any of the data's
  languages to the target language by its line table, else word by word from a small glossary;
- api.aniskip.com (v2 skip-times by MAL id and episode): the intro (op) and outro (ed) of an aired
  episode, the same times the stream servers give."""
import gzip
import re
import urllib.parse

import base
import streams

DATA = base.load("captions.json")
LINE_FIELDS = re.compile(r"\{(name|ep|title)\}")


def cue_lines(e, ep, lang):
    names = [c["character"] for c in e["cast"]] or [e["title"]["english"]]
    out = []
    for i, line in enumerate(DATA["lines"]):
        out.append(line[lang].format(name=names[(i + ep) % len(names)], ep=ep, title=e["title"]["english"]))
    return out


def srt(e, ep, lang):
    step, total = DATA["cue_seconds"], streams.DATA["episode_seconds"]
    lines, blocks = cue_lines(e, ep, lang), []

    def stamp(s):
        return f"{int(s // 3600):02d}:{int(s % 3600 // 60):02d}:{int(s % 60):02d},{int(round(s * 1000)) % 1000:03d}"
    for i, n in enumerate(range(1, total // step)):
        start = n * step + 0.5
        blocks.append(f"{i + 1}\n{stamp(start)} --> {stamp(start + step - 1)}\n{lines[i % len(lines)]}\n")
    return "\n".join(blocks)


def file_id(e, ep, lang):
    return f"{e['id']}{ep:05d}{list(DATA['languages']).index(lang)}"


def results(entries, season, ep):
    out = []
    for e in entries:
        if not streams.has(e, ep, "sub"):
            continue
        for lang, (name, iso3) in DATA["languages"].items():
            fid = file_id(e, ep, lang)
            title = e["title"]["english"]
            out.append({"IDSubtitleFile": fid, "IDSubtitle": fid, "SubFileName": f"{title} - S{season:02d}E{ep:02d}.{lang}.srt",
                        "SubFormat": "srt", "LanguageName": name, "ISO639": lang, "SubLanguageID": iso3,
                        "MovieName": f'"{title}" Episode #{season}.{ep}', "SeriesSeason": str(season),
                        "SeriesEpisode": str(ep), "IDMovieImdb": "", "SubDownloadsCnt": str(1000 + e["popularity"] // 1000),
                        "SubDownloadLink": f"https://dl.opensubtitles.org/en/download/src-api/vrf-0/filead/{fid}.gz",
                        "ZipDownloadLink": f"https://dl.opensubtitles.org/en/download/src-api/vrf-0/sub/{fid}"})
    return out


def opensubtitles(req):
    path = urllib.parse.unquote(req.raw_path)
    m = re.fullmatch(r"/search/episode-(\d+)/query-([^/]+)/season-(\d+)", path)
    if m:
        return base.json(results(streams.search(m.group(2)), int(m.group(3)), int(m.group(1))))
    m = re.fullmatch(r"/search/query-([^/]+)", path)
    if m:
        t = re.fullmatch(r"(.*?)\s*s(\d+)e(\d+)", m.group(1).strip(), re.I)
        if not t:
            return base.json([])
        return base.json(results(streams.search(t.group(1)), int(t.group(2)), int(t.group(3))))
    return None


def download(req):
    m = re.fullmatch(r"/en/download/src-api/vrf-0/filead/(\d+)(\d{5})(\d)\.gz", req.path)
    if not m:
        return None
    e, ep = streams.by_id(m.group(1)), int(m.group(2))
    langs = list(DATA["languages"])
    if not streams.has(e, ep, "sub") or int(m.group(3)) >= len(langs):
        return base.not_found()
    return base.Reply(200, gzip.compress(srt(e, ep, langs[int(m.group(3))]).encode("utf-8")), "application/x-gzip")


def translate_line(text, target):
    """A line of the line table in the target language, else the glossary's words put in."""
    for line in DATA["lines"]:
        for lang, template in line.items():
            pattern = "".join("(?P<%s>.+?)" % part if i % 2 else re.escape(part)
                              for i, part in enumerate(LINE_FIELDS.split(template)))
            try:
                m = re.fullmatch(pattern, text)
            except re.error:  # a field twice in one template
                m = None
            if m and target in line:
                return line[target].format(**{k: m.group(k) for k in ("name", "ep", "title") if k in m.groupdict()})
    words = DATA["glossary"].get(target, {})
    for word in sorted(words, key=len, reverse=True):
        text = re.sub(r"\b%s\b" % re.escape(word), words[word], text, flags=re.I)
    return text


def translate(req):
    if req.path != "/translate_a/single":
        return None
    text, target = req.query.get("q", ""), req.query.get("tl", "en").split("-")[0].lower()
    out = translate_line(text, target)
    return base.json([[[out, text, None, None, 10]], None, req.query.get("sl", "auto"), None, None, None, 1.0, [],
                      [[req.query.get("sl", "auto")], None, [1.0], [req.query.get("sl", "auto")]]])


def aniskip(req):
    m = re.fullmatch(r"/v2/skip-times/(\d+)/(\d+(?:\.\d+)?)", req.path)
    if not m:
        return None
    e, ep = streams.by_mal(m.group(1)), int(float(m.group(2)))
    types = {v for k, v in req.query_list if k == "types[]"} or {"op", "ed"}
    if not streams.has(e, ep, "sub"):
        return base.json({"found": False, "results": [], "message": "No episode found", "statusCode": 404}, 404)
    times = streams.skip_times(e, ep)
    length = float(req.query.get("episodeLength", "0") or 0) or streams.DATA["episode_seconds"]
    found = [{"interval": {"startTime": times[part]["start"], "endTime": times[part]["end"]}, "skipType": kind,
              "skipId": f"{e['idMal']}-{ep}-{kind}", "episodeLength": length}
             for part, kind in (("intro", "op"), ("outro", "ed")) if kind in types]
    return base.json({"found": bool(found), "results": found, "message": "Successfully found skip times", "statusCode": 200})


base.route("rest.opensubtitles.org", opensubtitles)
base.route("dl.opensubtitles.org", download)
base.route("translate.googleapis.com", translate)
base.route("api.aniskip.com", aniskip)
