"""Stand-in for the manga source the app reads: the manga worker's JSON API (manga-worker.worker-one.example,
the DynamicConfigManager default, and manga-worker.example, the app's fallback: ?action=home, search, info,
chapters, pages), weebcentral.com's HTML pages (home, /search/data, a series page, its full chapter list, a
chapter page and its htmx image fragment; cover and page pictures), the same pages through the manga
proxy (manga-proxy.worker-two.example and manga-proxy.example, ?url=<weebcentral URL>) and as markdown
through r.jina.ai (/http://weebcentral.com/<path>).

The series are in stubs/data/reading.json ("manga"): titles, covers, genres, statuses, authors and a
chapter count with a page count per chapter. Series and chapter ids are 26-character ULID-like ids
worked out from the titles; every page is a plain solid PNG."""
import datetime
import hashlib
import html as htmllib
import re
import urllib.parse

import base

HOSTS_WORKER = ["manga-worker.worker-one.example", "manga-worker.example"]
HOSTS_PROXY = ["manga-proxy.worker-two.example", "manga-proxy.example"]
SITE = "https://weebcentral.com"
CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"


def ulid(seed):
    digest = hashlib.sha256(seed.encode()).digest()
    return "01" + "".join(CROCKFORD[b % 32] for b in digest[:24])


def series_list():
    out = []
    for m in base.load("reading.json")["manga"]:
        sid = ulid("series:" + m["title"])
        out.append(dict(m, id=sid, slug="-".join(w.capitalize() for w in base.slug(m["title"]).split("-"))))
    return out


SERIES = series_list()
BY_ID = {s["id"]: s for s in SERIES}


def chapters(s):
    """The chapters of a series, oldest first: id, number, release date and page count."""
    start = datetime.date.fromisoformat(s["added"])
    return [{"id": ulid(f"chapter:{s['id']}:{n}"), "number": n, "series": s,
             "date": (start + datetime.timedelta(days=7 * (n - 1))).isoformat()} for n in range(1, s["chapters"] + 1)]


CHAPTERS = {c["id"]: c for s in SERIES for c in chapters(s)}


def cover(s):
    return f"{SITE}/covers/{s['id']}.png"


def pages(ch):
    return [f"{SITE}/scans/{ch['id']}/{i}.png" for i in range(1, ch["series"]["pages"] + 1)]


def search(text):
    """Best match first: the title or alternative title equal to, starting with, or holding the words."""
    words = text.lower().split()

    def score(s):
        names = [s["title"].lower(), s["altTitle"].lower()]
        hay = " ".join(names + [g.lower() for g in s["genres"]] + [a.lower() for a in s["authors"]])
        if not words or not all(w in hay for w in words):
            return None
        q = " ".join(words)
        return 0 if q in names else 1 if any(n.startswith(q) for n in names) else 2 if any(q in n for n in names) else 3
    hits = [(score(s), s) for s in SERIES]
    return [s for sc, s in sorted((h for h in hits if h[0] is not None), key=lambda h: (h[0], -h[1]["popularity"]))]


def trending():
    return sorted(SERIES, key=lambda s: -s["popularity"])


def latest():
    units = {"m": 1, "h": 60, "d": 1440, "w": 10080, "mo": 43200, "y": 525600}

    def age(s):
        n, u = re.match(r"(\d+)\s*(mo|m|h|d|w|y)", s["updated"]).groups()
        return int(n) * units[u]
    return sorted(SERIES, key=age)


def new_releases():
    return sorted(SERIES, key=lambda s: s["added"], reverse=True)


# ---- the worker's JSON ----

def card(s):
    return {"id": f"{s['id']}_{s['slug']}", "title": s["title"], "poster": cover(s), "type": s["type"],
            "chapter": str(s["chapters"]), "updated": s["updated"]}


def worker(req):
    action, q = req.query.get("action"), req.query
    if req.path != "/" or not action:
        return None
    if action == "home":
        return base.json({"trending": [card(s) for s in trending()], "latest": [card(s) for s in latest()],
                          "newRelease": [card(s) for s in new_releases()]})
    if action == "search":
        return base.json({"results": [card(s) for s in search(q.get("q", ""))]})
    if action in ("info", "chapters"):
        s = BY_ID.get(q.get("id", ""))
        if not s:
            return base.json({"error": "series not found"}, 404)
        if action == "chapters":
            return base.json([{"chapterId": c["id"], "number": str(c["number"]), "title": None,
                               "name": f"Chapter {c['number']}", "releaseDate": c["date"]} for c in chapters(s)])
        return base.json({"info": {"title": s["title"], "altTitle": s["altTitle"], "poster": cover(s),
                                   "description": s["description"], "type": s["type"], "status": s["status"],
                                   "rating": s["rating"], "genres": s["genres"], "authors": s["authors"]}})
    if action == "pages":
        ch = CHAPTERS.get(q.get("chapterId", ""))
        if not ch:
            return base.json({"error": "chapter not found"}, 404)
        return base.json({"chapterId": ch["id"], "pages": pages(ch)})
    return base.json({"error": "unknown action"}, 400)


# ---- weebcentral.com pages ----

def e(s):
    return htmllib.escape(str(s), quote=True)


def html_card(s):
    return (f'<article class="bg-base-100"><a href="{SITE}/series/{s["id"]}/{s["slug"]}" class="link">'
            f'<picture><img src="{cover(s)}" alt="{e(s["title"])} cover" loading="lazy"></picture>'
            f'<div class="text-sm">{e(s["title"])}</div><div class="opacity-70">Chapter {s["chapters"]}</div>'
            f'<time>{e(s["updated"])}</time></a></article>')


def html_chapter(c):
    return (f'<div class="flex items-center"><a href="{SITE}/chapters/{c["id"]}" class="hover:bg-base-300 flex-1">'
            f'<span class="grow"><span>Chapter {c["number"]}</span></span>'
            f'<time datetime="{c["date"]}"></time></a></div>')


def page(title, body):
    return f'<!DOCTYPE html><html><head><title>{e(title)} | Weeb Central</title></head><body><main>{body}</main></body></html>'


def site_page(path, query):
    """(status, html) of a weebcentral.com page, or None for a path the site has not."""
    if path == "/":
        return 200, page("Home", '<section><h2>Hot Updates</h2>' + "".join(html_card(s) for s in trending())
                         + '</section><section><h2>Latest Updates</h2>' + "".join(html_card(s) for s in latest()) + '</section>')
    if path == "/search/data":
        hits = search(query.get("text", ""))
        return 200, "".join(html_card(s) for s in hits) or '<p>No results found</p>'
    m = re.fullmatch(r"/series/([0-9A-Z]{26})(/full-chapter-list|/[^/]*)?", path)
    if m:
        s = BY_ID.get(m.group(1))
        if not s:
            return 404, page("Not found", "<h1>404</h1>")
        chs = list(reversed(chapters(s)))
        if m.group(2) == "/full-chapter-list":
            return 200, "".join(html_chapter(c) for c in chs)
        genres = "".join(f'<div class="opacity-70">{e(g)}</div>' for g in s["genres"])
        authors = ", ".join(e(a) for a in s["authors"])
        body = (f'<section><picture><img src="{cover(s)}" alt="{e(s["title"])} cover"></picture>'
                f'<h1>{e(s["title"])}</h1><ul><li><strong>Author(s):</strong> {authors}</li>'
                f'<li><strong>Tags(s):</strong>{genres}</li><li><strong>Type:</strong> {e(s["type"])}</li>'
                f'<li><strong>Status:</strong> {e(s["status"])}</li><li><strong>Released:</strong> {s["year"]}</li></ul>'
                f'<p class="whitespace-pre-wrap description">{e(s["description"])}</p></section>'
                f'<section id="chapter-list">{"".join(html_chapter(c) for c in chs[:8])}'
                f'<button hx-get="{SITE}/series/{s["id"]}/full-chapter-list" hx-target="#chapter-list">Show All Chapters</button></section>')
        return 200, page(s["title"], body)
    m = re.fullmatch(r"/chapters/([0-9A-Z]{26})(/images)?", path)
    if m:
        ch = CHAPTERS.get(m.group(1))
        if not ch:
            return 404, page("Not found", "<h1>404</h1>")
        if m.group(2):
            return 200, "".join(f'<img src="{u}" alt="Page {i}" class="maw-w-full mx-auto" loading="lazy">'
                                for i, u in enumerate(pages(ch), 1))
        s = ch["series"]
        return 200, page(f"{s['title']} Chapter {ch['number']}",
                         f'<a href="{SITE}/series/{s["id"]}/{s["slug"]}">{e(s["title"])}</a><span>Chapter {ch["number"]}</span>'
                         f'<section hx-get="{SITE}/chapters/{ch["id"]}/images?is_prev=False&amp;current_page=1&amp;reading_style=long_strip"'
                         f' hx-trigger="load"></section>')
    return None


def site(req):
    if req.path.startswith(("/covers/", "/scans/")):
        return base.image(req)
    found = site_page(req.path, req.query)
    return base.html(found[1], found[0]) if found else base.html(page("Not found", "<h1>404</h1>"), 404)


def proxy(req):
    url = req.query.get("url")
    if req.path != "/" or not url:
        return None
    split = urllib.parse.urlsplit(url)
    if split.hostname != "weebcentral.com":
        return base.text("only weebcentral.com", status=403)
    query = {k: v[-1] for k, v in urllib.parse.parse_qs(split.query).items()}
    found = site_page(split.path or "/", query)
    return base.html(found[1], found[0]) if found else base.html(page("Not found", "<h1>404</h1>"), 404)


# ---- r.jina.ai: the pages as markdown ----

def markdown(path, query):
    if path == "/" or path == "/search/data":
        items = trending() if path == "/" else search(query.get("text", ""))
        return "\n\n".join(f'[![Image {i}: {s["title"]} cover]({cover(s)}) {s["title"]} Chapter {s["chapters"]} {s["updated"]}]'
                           f'({SITE}/series/{s["id"]}/{s["slug"]})' for i, s in enumerate(items, 1))
    m = re.fullmatch(r"/series/([0-9A-Z]{26})(?:/full-chapter-list|/[^/]*)?", path)
    if m and m.group(1) in BY_ID:
        s = BY_ID[m.group(1)]
        return f"# {s['title']}\n\n![Image 1: {s['title']} cover]({cover(s)})\n\n{s['description']}\n\n" + "\n".join(
            f"*   [Chapter {c['number']} {c['date']}]({SITE}/chapters/{c['id']})" for c in reversed(chapters(s)))
    m = re.fullmatch(r"/chapters/([0-9A-Z]{26})(?:/images)?", path)
    if m and m.group(1) in CHAPTERS:
        ch = CHAPTERS[m.group(1)]
        return f"# {ch['series']['title']} Chapter {ch['number']}\n\n" + "\n\n".join(
            f"![Image {i}: Page {i}]({u})" for i, u in enumerate(pages(ch), 1))
    return None


def jina(req):
    m = re.match(r"/https?://(?:www\.)?weebcentral\.com(/.*)?$", req.path)
    if not m:
        return None
    path = m.group(1) or "/"
    body = markdown(path, req.query)
    if body is None:
        return base.text("Warning: Target URL returned error 404: Not Found", status=422)
    return base.text(f"Title: Weeb Central\n\nURL Source: http://weebcentral.com{path}\n\nMarkdown Content:\n{body}\n")


base.route(HOSTS_WORKER, worker)
base.route(HOSTS_PROXY, proxy)
base.route("weebcentral.com", site)
base.route("r.jina.ai", jina)
