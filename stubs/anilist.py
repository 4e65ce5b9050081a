"""Stand-in for AniList's GraphQL API (graphql.anilist.co): the catalogue's queries (Page.media lists by
sort with search/genre/status/year/format filters, Media by id with relations, Page.airingSchedules).

A small GraphQL reader parses the query text; each root field is answered from stubs/data/catalogue.json
by filtering, sorting, paging and looking up, and only the fields the query selects are returned. Other
stand-ins add root fields to ROOTS (the tracker's Viewer, lists and saves). A field that no resolver
knows gives a GraphQL error, as the service does."""
import re
import time

import base

ROOTS = {}  # root field name -> fn(args, ctx) -> value
MEDIA_FIELDS = {}  # extra Media fields other stand-ins resolve: name -> fn(entry, args, ctx)


class GraphQLError(Exception):
    pass


# ---- reading the query text --------------------------------------------------------------------

TOKEN = re.compile(r'\s*(?:(\.\.\.)|("(?:[^"\\]|\\.)*")|(-?\d+(?:\.\d+)?(?:[eE][+-]?\d+)?)|([A-Za-z_]\w*)|(\$)|([{}()\[\]:!=,@|&]))')


def tokens(text):
    text = re.sub(r"#[^\n]*", "", text)
    out, pos = [], 0
    while pos < len(text):
        if text[pos:].strip() == "":
            break
        m = TOKEN.match(text, pos)
        if not m:
            raise GraphQLError(f"Syntax Error: Unexpected character at {pos}.")
        pos = m.end()
        spread, string, number, name, dollar, punct = m.groups()
        if string is not None:
            out.append(("str", bytes(string[1:-1], "utf-8").decode("unicode_escape")))
        elif number is not None:
            out.append(("num", float(number) if "." in number or "e" in number.lower() else int(number)))
        elif name is not None:
            out.append(("name", name))
        else:
            out.append(("p", spread or dollar or punct))
    return out


class Parser:
    def __init__(self, text, variables):
        self.t, self.i, self.vars = tokens(text), 0, variables or {}

    def peek(self, value=None):
        tok = self.t[self.i] if self.i < len(self.t) else (None, None)
        return tok if value is None else tok[1] == value and tok[0] in ("p", "name")

    def take(self, value=None):
        tok = self.peek()
        if tok[0] is None or (value is not None and tok[1] != value):
            raise GraphQLError(f"Syntax Error: Expected {value or 'token'}, found {tok[1]}.")
        self.i += 1
        return tok[1]

    def document(self):
        kind = "query"
        if self.peek()[0] == "name" and self.peek()[1] in ("query", "mutation"):
            kind = self.take()
            if self.peek()[0] == "name":
                self.take()
            if self.peek("("):
                depth = 0
                while True:  # variable definitions: the values come from "variables"
                    v = self.take()
                    depth += v == "("
                    depth -= v == ")"
                    if depth == 0:
                        break
        return kind, self.selection()

    def selection(self):
        self.take("{")
        fields = []
        while not self.peek("}"):
            name = self.take()
            alias = name
            if self.peek(":"):
                self.take(":")
                name = self.take()
            args = {}
            if self.peek("("):
                self.take("(")
                while not self.peek(")"):
                    key = self.take()
                    self.take(":")
                    args[key] = self.value()
                    if self.peek(","):
                        self.take(",")
                self.take(")")
            sub = self.selection() if self.peek("{") else None
            fields.append((alias, name, args, sub))
            if self.peek(","):
                self.take(",")
        self.take("}")
        return fields

    def value(self):
        kind, v = self.peek()
        if v == "$":
            self.take()
            return self.vars.get(self.take())
        if v == "[":
            self.take()
            items = []
            while not self.peek("]"):
                items.append(self.value())
                if self.peek(","):
                    self.take(",")
            self.take("]")
            return items
        if v == "{":
            self.take()
            obj = {}
            while not self.peek("}"):
                k = self.take()
                self.take(":")
                obj[k] = self.value()
                if self.peek(","):
                    self.take(",")
            self.take("}")
            return obj
        self.take()
        if kind == "name":
            return {"true": True, "false": False, "null": None}.get(v, v)
        return v


def select(value, sub, ctx, type_name):
    """Keeps the selected fields of a resolved value; a dict's callables are resolved with the field's args."""
    if sub is None or value is None:
        return value
    if isinstance(value, list):
        return [select(v, sub, ctx, type_name) for v in value]
    out = {}
    for alias, name, args, inner in sub:
        if name == "__typename":
            out[alias] = type_name
            continue
        if name not in value:
            raise GraphQLError(f'Cannot query field "{name}" on type "{type_name}".')
        v = value[name]
        if callable(v):
            v = v(args, ctx)
        out[alias] = select(v, inner, ctx, name)
    return out


# ---- the catalogue as AniList objects ----------------------------------------------------------

WEEK = 7 * 86400


def week_start(now):
    """Monday 00:00 UTC of the current week."""
    return int(now) - (int(now) - 4 * 86400) % WEEK  # 1970-01-05 was a Monday


def airings(entry, now=None):
    """Every (episode, airingAt) of a releasing title: one a week on its weekday, around this week."""
    a = entry.get("airing")
    if not a:
        return []
    now = now or time.time()
    slot = week_start(now) + a["weekday"] * 86400 + a["hour"] * 3600 + a["minute"] * 60
    out = []
    for week in range(-a["nextEpisode"] + 1, 8):
        ep = a["nextEpisode"] + week
        if entry.get("episodes") and ep > entry["episodes"]:
            break
        out.append((ep, slot + week * WEEK))
    return out


def next_airing(entry):
    now = time.time()
    upcoming = [(ep, at) for ep, at in airings(entry, now) if at > now]
    return {"episode": upcoming[0][0], "airingAt": upcoming[0][1], "timeUntilAiring": upcoming[0][1] - int(now)} \
        if upcoming else None


def updated_at(entry):
    aired = [at for _, at in airings(entry) if at <= time.time()]
    d = entry["startDate"]
    return max(aired) if aired else int(time.mktime((d["year"], d["month"], d["day"], 0, 0, 0, 0, 0, 0)))


def by_id(anime_id):
    return next((e for e in base.catalogue() if e["id"] == anime_id), None)


def cover(entry):
    return f"https://s4.anilist.co/file/anilistcdn/media/anime/cover/large/bx{entry['id']}.png"


def media(entry):
    t = entry["title"]
    obj = {
        "id": entry["id"], "idMal": entry["idMal"], "type": "ANIME", "isAdult": False,
        "title": {"romaji": t["romaji"], "english": t["english"], "native": t["native"], "userPreferred": t["romaji"]},
        "coverImage": {"extraLarge": cover(entry), "large": cover(entry), "medium": cover(entry)},
        "bannerImage": f"https://s4.anilist.co/file/anilistcdn/media/anime/banner/{entry['id']}.png",
        "episodes": entry["episodes"], "status": entry["status"], "averageScore": entry["averageScore"],
        "meanScore": entry["averageScore"], "popularity": entry["popularity"], "trending": entry["trending"],
        "description": entry["description"], "genres": entry["genres"], "season": entry["season"],
        "seasonYear": entry["seasonYear"], "format": entry["format"], "duration": entry["duration"],
        "startDate": entry["startDate"], "trailer": entry.get("trailer"), "updatedAt": lambda a, c: updated_at(entry),
        "studios": lambda a, c: {"nodes": [{"name": s, "isAnimationStudio": True} for s in entry["studios"]]},
        "nextAiringEpisode": lambda a, c: next_airing(entry),
        "relations": lambda a, c: {"edges": [{"relationType": r["relationType"], "node": media(by_id(r["id"]))}
                                             for r in entry["relations"] if by_id(r["id"])]},
        "recommendations": lambda a, c: {"nodes": [{"mediaRecommendation": media(by_id(i))}
                                                   for i in entry["recommendations"] if by_id(i)]},
    }
    for name, fn in MEDIA_FIELDS.items():
        obj[name] = (lambda f: lambda a, c: f(entry, a, c))(fn)
    return obj


SORT_KEYS = {
    "TRENDING": lambda e: e["trending"], "POPULARITY": lambda e: e["popularity"],
    "SCORE": lambda e: e["averageScore"] or 0, "START_DATE": lambda e: tuple(e["startDate"].values()),
    "UPDATED_AT": updated_at, "ID": lambda e: e["id"], "EPISODES": lambda e: e["episodes"] or 0,
    "TITLE_ROMAJI": lambda e: e["title"]["romaji"].lower(), "TITLE_ENGLISH": lambda e: e["title"]["english"].lower(),
}


def sort_by(items, sort):
    for s in reversed(sort if isinstance(sort, list) else [sort] if sort else []):
        key = SORT_KEYS.get(s.removesuffix("_DESC"))
        if key is None:
            raise GraphQLError(f'Value "{s}" does not exist in "MediaSort" enum.')
        items = sorted(items, key=key, reverse=s.endswith("_DESC"))
    return items


def matches(entry, args):
    search = (args.get("search") or "").lower().split()
    titles = " ".join(v for v in entry["title"].values() if v).lower()
    if any(w not in titles for w in search):
        return False
    if args.get("id") is not None and entry["id"] != args["id"]:
        return False
    if args.get("id_in") is not None and entry["id"] not in args["id_in"]:
        return False
    if args.get("idMal") is not None and entry["idMal"] != args["idMal"]:
        return False
    if args.get("type") not in (None, "ANIME"):
        return False
    if args.get("genre") and args["genre"].lower() not in (g.lower() for g in entry["genres"]):
        return False
    for key in ("status", "format", "season", "seasonYear"):
        if args.get(key) is not None and entry[key] != args[key]:
            return False
    if args.get("status_not") is not None and entry["status"] == args["status_not"]:
        return False
    return True


def page(args, ctx):
    number, per_page = max(1, args.get("page") or 1), min(50, max(1, args.get("perPage") or 50))
    state = {}

    def sliced(items):
        state["total"] = len(items)
        return items[(number - 1) * per_page:number * per_page]

    def media_list(a, c):
        items = sort_by([e for e in base.catalogue() if matches(e, a)], a.get("sort"))
        return [media(e) for e in sliced(items)]

    def schedules(a, c):
        rows = [(ep, at, e) for e in base.catalogue() for ep, at in airings(e)
                if (a.get("airingAt_greater") is None or at > a["airingAt_greater"])
                and (a.get("airingAt_lesser") is None or at < a["airingAt_lesser"])
                and (a.get("mediaId") is None or e["id"] == a["mediaId"])]
        sort = a.get("sort") or "ID"
        sort = sort[0] if isinstance(sort, list) else sort
        rows.sort(key=lambda r: r[1], reverse=sort.endswith("_DESC"))
        return [{"id": e["id"] * 1000 + ep, "episode": ep, "airingAt": at, "timeUntilAiring": at - int(time.time()),
                 "mediaId": e["id"], "media": media(e)} for ep, at, e in sliced(rows)]

    def page_info(a, c):
        total = state.get("total", 0)
        last = max(1, -(-total // per_page))
        return {"total": total, "perPage": per_page, "currentPage": number, "lastPage": last, "hasNextPage": number < last}
    return {"media": media_list, "airingSchedules": schedules, "pageInfo": page_info}


def media_root(args, ctx):
    found = [e for e in base.catalogue() if matches(e, args)]
    if not found:
        raise GraphQLError("Not Found.")
    return media(sort_by(found, args.get("sort"))[0])


ROOTS.update(Page=page, Media=media_root)


def handle(req):
    if req.method != "POST":
        return base.json({"errors": [{"message": "Must provide query string.", "status": 400}]}, 400)
    try:
        body = req.json()
        kind, fields = Parser(body.get("query") or "", body.get("variables")).document()
        ctx = {"req": req, "mutation": kind == "mutation"}
        data = {}
        for alias, name, args, sub in fields:
            if name not in ROOTS:
                raise GraphQLError(f'Cannot query field "{name}" on type "{kind.capitalize()}".')
            data[alias] = select(ROOTS[name](args, ctx), sub, ctx, name)
        return base.json({"data": data})
    except GraphQLError as e:
        status = 404 if str(e) == "Not Found." else 400
        return base.json({"errors": [{"message": str(e), "status": status}], "data": None}, status)


base.route("graphql.anilist.co", handle)
base.route(["s4.anilist.co"], base.image)
