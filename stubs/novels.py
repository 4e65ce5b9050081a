"""Stand-in for the novel sites the app reads: novelfull.com (most popular, latest release, genre and search
lists with paging; a novel's page with its paged chapter list and pagination; the ajax chapter option list;
a chapter's page with previous and next links; covers) and novelfire.net, which both the NovelFire and the
WebNovel readers of the app fetch (ranking, genre-and-sort listings, /sort/<kind> lists, /genre/<name>-<n>,
search; a novel's page, its chapter list paged by ?page=, a chapter's page; covers under /server-1/).
m.webnovel.com is only named by the app, never fetched, so it has no stand-in.

The novels are in stubs/data/reading.json ("novels"): titles, authors, genres, statuses, ratings, views,
chapter counts, a synopsis and the lines a chapter's paragraphs are made from. Search matches the words in a
title, author or genre. Every cover is a plain solid PNG."""
import html as htmllib
import re

import base

LIST_PAGE = 20        # novels per list page on both sites
FULL_CHAPTERS = 50    # chapters per page of a novelfull.com novel page
FIRE_CHAPTERS = 50    # chapters per page of a novelfire.net chapter list


def novels():
    return [dict(n, slug=base.slug(n["title"]), id=1000 + i) for i, n in enumerate(base.load("reading.json")["novels"])]


NOVELS = novels()
BY_SLUG = {n["slug"]: n for n in NOVELS}
BY_ID = {str(n["id"]): n for n in NOVELS}


def e(s):
    return htmllib.escape(str(s), quote=True)


def popular():
    return sorted(NOVELS, key=lambda n: -n["views"])


def newest():
    return sorted(NOVELS, key=lambda n: n["updated"], reverse=True)


def top_rated():
    return sorted(NOVELS, key=lambda n: -float(n["rating"]))


def genre_slug(g):
    return base.slug(g)


def in_genre(n, genre):
    """genre as a slug ("light-novel", "martial-arts", "fantasy"); "all" is every novel."""
    genre = genre.lower()
    return genre == "all" or (genre in ("light-novel", "light-novels") and n["lightNovel"]) or \
        genre in (genre_slug(g) for g in n["genres"])


def search(keyword):
    words = keyword.lower().replace("-", " ").split()
    if not words:
        return []
    hay = lambda n: " ".join([n["title"], n["author"]] + n["genres"]).lower()  # noqa: E731
    hits = [n for n in popular() if all(w in hay(n) for w in words)]
    return sorted(hits, key=lambda n: 0 if " ".join(words) in n["title"].lower() else 1)


def paged(items, page, size):
    page = max(1, page)
    return items[(page - 1) * size:page * size], max(1, -(-len(items) // size))


def page_arg(req):
    try:
        return int(req.query.get("page") or 1)
    except ValueError:
        return 1


def chapter_title(n, k):
    return f"Chapter {k}"


def paragraphs(n, k):
    """A chapter's text: the novel's lines, begun at a place that moves with the chapter."""
    lines = n["lines"]
    return [lines[(k - 1 + i) % len(lines)] for i in range(len(lines))]


def doc(title, body):
    return f'<!DOCTYPE html><html><head><meta charset="utf-8"><title>{e(title)}</title></head><body>{body}</body></html>'


# ---- novelfull.com ----

def full_cover(n):
    return f"/uploads/thumbs/{n['slug']}.jpg"


def full_list(title, items, page, base_path):
    rows, pages = paged(items, page, LIST_PAGE)
    out = "".join(
        f'<div class="row"><div class="col-xs-3"><div><img src="{full_cover(n)}" class="cover" alt="{e(n["title"])}"></div></div>'
        f'<div class="col-xs-7"><div><span class="glyphicon glyphicon-book"></span><h3 class="truyen-title">'
        f'<a href="/{n["slug"]}.html" title="{e(n["title"])}">{e(n["title"])}</a></h3>'
        f'<span class="author"><span class="glyphicon glyphicon-pencil"></span> {e(n["author"])}</span></div></div>'
        f'<div class="col-xs-2 text-info"><div><a href="/{n["slug"]}/chapter-{n["chapters"]}.html" title="Chapter {n["chapters"]}">'
        f'<span class="chapter-text">Chapter {n["chapters"]}</span></a></div></div></div>' for n in rows)
    sep = "&" if "?" in base_path else "?"
    pager = "".join(f'<li><a href="{base_path}{sep}page={p}">{p}</a></li>' for p in range(1, pages + 1))
    return doc(title, f'<div class="container" id="list-page"><div class="col-xs-12 col-sm-12 col-md-9 col-truyen-main archive">'
                      f'<div class="list list-truyen col-xs-12"><div class="title-list"><h2>{e(title)}</h2></div>{out or "<p>No novels found.</p>"}</div>'
                      f'<ul class="pagination pagination-sm">{pager}</ul></div></div>')


def full_novel(n, page):
    chs = [(k, chapter_title(n, k)) for k in range(1, n["chapters"] + 1)]
    rows, pages = paged(chs, page, FULL_CHAPTERS)
    half = (len(rows) + 1) // 2
    columns = "".join('<div class="col-xs-12 col-sm-6 col-md-6"><ul class="list-chapter">' + "".join(
        f'<li><span class="glyphicon glyphicon-certificate"></span> <a href="/{n["slug"]}/chapter-{k}.html" title="{e(t)}">'
        f'<span class="chapter-text">{e(t)}</span></a></li>' for k, t in part) + '</ul></div>' for part in (rows[:half], rows[half:]))
    pager = "".join(f'<li><a href="/{n["slug"]}.html?page={p}" data-page="{p - 1}">{p}</a></li>' for p in range(1, pages + 1))
    genres = ", ".join(f'<a href="/genre/{e(g.replace(" ", "+"))}" title="{e(g)}">{e(g)}</a>' for g in n["genres"])
    body = (f'<div class="col-info-desc"><div class="info-holder"><div class="books"><div class="book">'
            f'<img src="{full_cover(n)}" alt="{e(n["title"])}"></div></div><div class="info">'
            f'<div><h3>Author:</h3><a href="/author/{e(n["author"].replace(" ", "+"))}">{e(n["author"])}</a></div>'
            f'<div><h3>Genre:</h3>{genres}</div><div><h3>Source:</h3>Stand-in</div>'
            f'<div><h3>Status:</h3><a href="/status/{e(n["status"])}">{e(n["status"])}</a></div></div></div>'
            f'<div class="col-xs-12 col-sm-8 col-md-8 desc"><h3 class="title">{e(n["title"])}</h3>'
            f'<div class="rate"><div class="small" id="rating" data-novel-id="{n["id"]}"><em>Rating: {n["rating"]}/5</em></div></div>'
            f'<div class="desc-text">{"".join(f"<p>{e(p)}</p>" for p in n["synopsis"])}</div></div></div>'
            f'<div id="list-chapter"><div class="row">{columns}</div><ul class="pagination pagination-sm">{pager}</ul></div>')
    return doc(n["title"], body)


def full_chapter(n, k):
    prev = f"/{n['slug']}/chapter-{k - 1}.html" if k > 1 else "javascript:void(0)"
    nxt = f"/{n['slug']}/chapter-{k + 1}.html" if k < n["chapters"] else "javascript:void(0)"
    body = (f'<div id="chapter"><a class="truyen-title" href="/{n["slug"]}.html" title="{e(n["title"])}">{e(n["title"])}</a>'
            f'<h2><a class="chapter-title" href="/{n["slug"]}/chapter-{k}.html">{e(chapter_title(n, k))}</a></h2>'
            f'<div class="btn-group"><a class="btn btn-success" id="prev_chap" href="{prev}">Prev Chapter</a>'
            f'<a class="btn btn-success" id="next_chap" href="{nxt}">Next Chapter</a></div>'
            f'<div id="chapter-content">{"".join(f"<p>{e(p)}</p>" for p in paragraphs(n, k))}'
            f'<div class="ads"><script>window.ads = 1;</script></div></div></div>')
    return doc(f"{n['title']} - {chapter_title(n, k)}", body)


def novelfull(req):
    path, page = req.path, page_arg(req)
    if path.startswith("/uploads/"):
        return base.image(req)
    if path == "/most-popular":
        return base.html(full_list("Most Popular", popular(), page, path))
    if path == "/latest-release-novel":
        return base.html(full_list("Latest Release", newest(), page, path))
    if path in ("/hot-novel", "/completed-novel"):
        items = popular() if path == "/hot-novel" else [n for n in popular() if n["status"] == "Completed"]
        return base.html(full_list(path[1:].replace("-", " ").title(), items, page, path))
    m = re.fullmatch(r"/genre/([^/]+)", path)
    if m:
        g = genre_slug(m.group(1).replace("+", " "))
        return base.html(full_list(m.group(1), [n for n in popular() if in_genre(n, g)], page, path))
    if path == "/search":
        kw = req.query.get("keyword", "")
        return base.html(full_list(f"Search: {kw}", search(kw), page, f"/search?keyword={e(kw)}"))
    if path == "/ajax-chapter-option":
        n = BY_ID.get(req.query.get("novelId", ""))
        if not n:
            return base.html("", 404)
        return base.html('<select class="btn btn-success btn-chapter-nav form-control chapter_jump">' + "".join(
            f'<option value="/{n["slug"]}/chapter-{k}.html">{e(chapter_title(n, k))}</option>'
            for k in range(1, n["chapters"] + 1)) + '</select>')
    m = re.fullmatch(r"/([a-z0-9-]+)\.html", path)
    if m and m.group(1) in BY_SLUG:
        return base.html(full_novel(BY_SLUG[m.group(1)], page))
    m = re.fullmatch(r"/([a-z0-9-]+)/chapter-(\d+)(?:-[a-z0-9-]*)?\.html", path)
    if m and m.group(1) in BY_SLUG and 1 <= int(m.group(2)) <= BY_SLUG[m.group(1)]["chapters"]:
        return base.html(full_chapter(BY_SLUG[m.group(1)], int(m.group(2))))
    return base.html(doc("404", '<div class="container"><h1>Page not found</h1></div>'), 404)


# ---- novelfire.net (read by both the NovelFire and the WebNovel code) ----

def fire_cover(n):
    return f"https://novelfire.net/server-1/{n['slug']}.jpg"


def fire_list(title, items, page):
    rows, pages = paged(items, page, LIST_PAGE)
    out = "".join(
        f'<li class="novel-item"><a href="/book/{n["slug"]}" title="{e(n["title"])}">'
        f'<figure class="novel-cover"><img src="{fire_cover(n)}" data-src="{fire_cover(n)}" alt="{e(n["title"])}"></figure>'
        f'<h4 class="novel-title text2row">{e(n["title"])}</h4></a>'
        f'<div class="novel-stats"><span>{n["chapters"]} Chapters</span></div><div class="novel-stats"><span>{e(n["status"])}</span></div>'
        f'<span class="author">{e(n["author"])}</span><div class="rating" data-rating="{n["rating"]}">{n["rating"]}</div></li>'
        for n in rows)
    pager = "".join(f'<li><a href="?page={p}">{p}</a></li>' for p in range(1, pages + 1))
    return doc(title, f'<main><h1>{e(title)}</h1><ul class="novel-list">{out}</ul><ul class="pagination">{pager}</ul></main>')


def fire_novel(n):
    genres = "".join(f'<li><a href="/genre-{genre_slug(g)}/sort-popular/status-all/all-novel" class="property-item">{e(g)}</a></li>'
                     for g in n["genres"])
    body = (f'<article id="novel"><header class="novel-header"><div class="glass-background"></div>'
            f'<div class="fixed-img"><figure class="cover novel-cover"><img src="{fire_cover(n)}" alt="{e(n["title"])}"></figure></div>'
            f'<div class="novel-info"><div class="main-head"><h1 class="novel-title">{e(n["title"])}</h1>'
            f'<div class="author"><a href="/author/{base.slug(n["author"])}"><span itemprop="author">{e(n["author"])}</span></a></div>'
            f'<div class="rating"><strong class="nub">{n["rating"]}</strong></div></div>'
            f'<div class="header-stats"><span><strong>{n["chapters"]}</strong><small>Chapters</small></span>'
            f'<span><strong>{n["views"] // 1000}K</strong><small>Views</small></span>'
            f'<span><strong class="status">{e(n["status"])}</strong><small>Status</small></span></div>'
            f'<div class="categories genre"><ul>{genres}</ul></div></div></header>'
            f'<nav class="links"><a class="button" href="/book/{n["slug"]}/chapter-1" title="Read Chapter 1">Read Chapter 1</a></nav>'
            f'<section id="info"><div class="summary">{"".join(f"<p>{e(p)}</p>" for p in n["synopsis"])}</div></section></article>')
    return doc(n["title"], body)


def fire_chapters(n, page):
    rows, pages = paged(list(range(1, n["chapters"] + 1)), page, FIRE_CHAPTERS)
    items = "".join(f'<li data-chapterno="{k}"><a href="/book/{n["slug"]}/chapter-{k}" title="{e(chapter_title(n, k))}">'
                    f'{e(chapter_title(n, k))}</a></li>' for k in rows)
    pager = "".join(f'<li><a href="?page={p}">{p}</a></li>' for p in range(1, pages + 1))
    return doc(f"{n['title']} chapters", f'<main><h1>{e(n["title"])}</h1><ul class="chapter-list">{items}</ul>'
                                         f'<ul class="pagination">{pager}</ul></main>')


def fire_chapter(n, k):
    nav = ""
    if k > 1:
        nav += f'<a class="button prevchap prev-btn" href="/book/{n["slug"]}/chapter-{k - 1}"><i class="icon-left-open"></i>Prev</a>'
    if k < n["chapters"]:
        nav += f'<a class="button nextchap next-btn" href="/book/{n["slug"]}/chapter-{k + 1}">Next<i class="icon-right-open"></i></a>'
    body = (f'<article id="chapter-article"><section class="page-in content-wrap"><div class="titles">'
            f'<h1 class="chapter-title">{e(chapter_title(n, k))}</h1></div><div class="chapternav">{nav}</div>'
            f'<div id="content" class="content">{"".join(f"<p>{e(p)}</p>" for p in paragraphs(n, k))}'
            f'<div class="ads"><script>window.adsbygoogle = [];</script></div></div></section></article>')
    return doc(f"{n['title']} - {chapter_title(n, k)}", body)


def novelfire(req):
    path, page = req.path, page_arg(req)
    if path.startswith("/server-1/"):
        return base.image(req)
    if path == "/ranking":
        return base.html(fire_list("Ranking", popular(), page))
    m = re.fullmatch(r"/genre-([a-z0-9-]+)/sort-([a-z-]+)/status-([a-z]+)/all-novel", path)
    if m:
        items = [n for n in (newest() if m.group(2) == "new" else popular()) if in_genre(n, m.group(1))]
        if m.group(3) != "all":
            items = [n for n in items if n["status"].lower() == m.group(3)]
        return base.html(fire_list(m.group(1).replace("-", " ").title(), items, page))
    m = re.fullmatch(r"/sort/([a-z-]+)", path)
    if m:
        sorts = {"popular-novel": popular, "most-viewed-novel": popular, "latest-novel": newest, "top-rated-novel": top_rated}
        if m.group(1) not in sorts:
            return base.html(doc("404", "<h1>Page not found</h1>"), 404)
        return base.html(fire_list(m.group(1).replace("-", " ").title(), sorts[m.group(1)](), page))
    m = re.fullmatch(r"/genre/([a-z-]+?)(?:-\d+)?", path)
    if m:
        return base.html(fire_list(m.group(1).replace("-", " ").title(), [n for n in popular() if in_genre(n, m.group(1))], page))
    if path == "/search":
        kw = req.query.get("keyword", "")
        return base.html(fire_list(f"Search: {kw}", search(kw), page))
    m = re.fullmatch(r"/book/([a-z0-9-]+)(/chapters|/chapter-(\d+))?", path)
    if m and m.group(1) in BY_SLUG:
        n = BY_SLUG[m.group(1)]
        if not m.group(2):
            return base.html(fire_novel(n))
        if m.group(2) == "/chapters":
            return base.html(fire_chapters(n, page))
        if 1 <= int(m.group(3)) <= n["chapters"]:
            return base.html(fire_chapter(n, int(m.group(3))))
    return base.html(doc("404", "<main><h1>Page not found</h1></main>"), 404)


base.route("novelfull.com", novelfull)
base.route("novelfire.net", novelfire)
