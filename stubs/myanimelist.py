"""Stand-in for MyAnimeList and Jikan, the tracker's MAL side:
- myanimelist.net: the OAuth authorisation page (PKCE, plain challenge), which hands the app
  zenkai://mal-auth?code=…, and the code-for-token exchange;
- api.myanimelist.net/v2: the token's user, a user's anime list (the token's own, or any user's with a
  client id), and updating or deleting a list status;
- api.jikan.moe/v4: a user's public profile and full anime list by username, for the import;
- cdn.myanimelist.net: pictures.

The users and their starting lists are in stubs/data/trackers.json, by MAL id (the catalogue's idMal);
the lists change in memory. Tokens and codes are issued here and kept in memory."""
import html
import re
import secrets
import time
import urllib.parse

import base

DATA = base.load("trackers.json")["mal"]
CLIENTS = set(DATA["clients"])
USERS = {u["name"].lower(): {"id": u["id"], "name": u["name"], "joined": u["joined"],
                             "list": {e["id"]: dict(e) for e in u["list"]}} for u in DATA["users"]}
STATUSES = ["watching", "completed", "on_hold", "dropped", "plan_to_watch"]
CODES = {}  # authorisation code -> (user name, code challenge, client id)
TOKENS = {}  # access token -> user name
API = "https://api.myanimelist.net/v2"


def error(status, kind, message=""):
    return base.json({"error": kind, "message": message}, status)


def anime(mal_id):
    return next((e for e in base.catalogue() if e["idMal"] == mal_id), None)


def picture(kind, number):
    return f"https://cdn.myanimelist.net/images/{kind}/{number % 16}/{number}"


def top_fields(fields):
    """The top-level names of a fields parameter, e.g. list_status{status,score},num_episodes."""
    return set(re.sub(r"\{[^{}]*\}", "", fields or "").replace(" ", "").split(",")) - {""}


def node(e, fields):
    out = {"id": e["idMal"], "title": e["title"]["romaji"],
           "main_picture": {"medium": picture("anime", e["idMal"]) + ".jpg", "large": picture("anime", e["idMal"]) + "l.jpg"}}
    extra = {"num_episodes": e["episodes"] or 0, "genres": [{"id": i + 1, "name": g} for i, g in enumerate(e["genres"])],
             "start_season": {"year": e["seasonYear"], "season": (e["season"] or "").lower()},
             "alternative_titles": {"en": e["title"]["english"], "ja": e["title"]["native"], "synonyms": []},
             "mean": (e["averageScore"] or 0) / 10, "media_type": e["format"].lower(), "status": e["status"].lower()}
    out.update({k: v for k, v in extra.items() if k in fields})
    return out


def list_status(s):
    return {"status": s["status"], "score": s["score"], "num_episodes_watched": s["num_episodes_watched"],
            "is_rewatching": False, "updated_at": s["updated_at"]}


def token_user(req):
    auth = req.header("Authorization") or ""
    name = TOKENS.get(auth[len("Bearer "):].strip()) if auth.startswith("Bearer ") else None
    return USERS.get(name) if name else None


def page_link(req, offset):
    query = dict(req.query, offset=str(offset))
    return f"{API}{req.path[3:]}?{urllib.parse.urlencode(query)}"


def anime_list(req, u):
    fields = top_fields(req.query.get("fields"))
    rows = [(s, anime(s["id"])) for s in u["list"].values()]
    rows = [(s, e) for s, e in rows if e and req.query.get("status") in (None, s["status"])]
    rows.sort(key=lambda r: r[0]["updated_at"], reverse=True)
    limit, offset = min(1000, int(req.query.get("limit") or 100)), int(req.query.get("offset") or 0)
    data = []
    for s, e in rows[offset:offset + limit]:
        item = {"node": node(e, fields)}
        if "list_status" in fields:
            item["list_status"] = list_status(s)
        data.append(item)
    print(f"-- MAL: {u['name']}'s list read, {len(rows)} entries", flush=True)
    paging = {}
    if offset + limit < len(rows):
        paging["next"] = page_link(req, offset + limit)
    if offset > 0:
        paging["previous"] = page_link(req, max(0, offset - limit))
    return base.json({"data": data, "paging": paging})


def authorise(req):
    q = req.query
    if q.get("response_type") != "code" or q.get("client_id") not in CLIENTS or not q.get("code_challenge"):
        return base.html("<h1>400 Bad Request</h1><p>invalid_request</p>", 400)
    if q.get("code_challenge_method", "plain") != "plain":
        return base.html("<h1>400 Bad Request</h1><p>Only the plain code challenge method is supported.</p>", 400)
    u = USERS.get((q.get("user") or "").lower())
    if u is None:
        links = "".join(f'<li><a href="?{urllib.parse.urlencode(dict(q, user=x["name"]))}">Log in as '
                        f'{html.escape(x["name"])} and allow</a></li>' for x in USERS.values())
        return base.html(f"<h1>Allow access to your MyAnimeList account?</h1><ul>{links}</ul>")
    code = secrets.token_urlsafe(32)
    with base.LOCK:
        CODES[code] = (u["name"].lower(), q["code_challenge"], q["client_id"])
    redirect = (q.get("redirect_uri") or "zenkai://mal-auth") + "?code=" + code
    return base.redirect(redirect + ("&state=" + urllib.parse.quote(q["state"]) if q.get("state") else ""))


def exchange(req):
    form = req.form()
    if form.get("client_id") not in CLIENTS:
        return error(401, "invalid_client", "Client authentication failed")
    if form.get("grant_type") != "authorization_code":
        return error(400, "unsupported_grant_type", "The authorization grant type is not supported.")
    with base.LOCK:
        issued = CODES.pop(form.get("code"), None)
        if issued is None or issued[2] != form["client_id"]:
            return error(400, "invalid_grant", "The authorization code is invalid or has expired.")
        if form.get("code_verifier") != issued[1]:
            return error(400, "invalid_grant", "Failed to verify `code_verifier`.")
        token = secrets.token_urlsafe(40)
        TOKENS[token] = issued[0]
    return base.json({"token_type": "Bearer", "expires_in": 2678400, "access_token": token,
                      "refresh_token": secrets.token_urlsafe(40)})


def website(req):
    if req.path == "/v1/oauth2/authorize" and req.method == "GET":
        return authorise(req)
    if req.path == "/v1/oauth2/token" and req.method == "POST":
        return exchange(req)
    return None


def api(req):
    me = token_user(req)
    m = re.fullmatch(r"/v2/users/([^/]+)(/animelist)?", req.path)
    if m and req.method == "GET":
        if m.group(1) == "@me":
            if me is None:
                return error(401, "invalid_token")
            u = me
        else:
            if me is None and req.header("X-MAL-CLIENT-ID") not in CLIENTS:
                return error(401, "invalid_token")
            u = USERS.get(m.group(1).lower())
            if u is None or not m.group(2):
                return error(404, "not_found")
        if m.group(2):
            return anime_list(req, u)
        return base.json({"id": u["id"], "name": u["name"], "picture": picture("userimages", u["id"]) + ".jpg",
                          "joined_at": u["joined"] + "T00:00:00+00:00", "location": ""})
    m = re.fullmatch(r"/v2/anime/(\d+)/my_list_status", req.path)
    if m and req.method in ("PATCH", "PUT", "DELETE"):
        if me is None:
            return error(401, "invalid_token")
        e = anime(int(m.group(1)))
        if e is None:
            return error(404, "not_found")
        with base.LOCK:
            if req.method == "DELETE":
                if me["list"].pop(e["idMal"], None) is None:
                    return error(404, "not_found")
                print(f"-- MAL {me['name']}: {e['title']['romaji']} removed from the list", flush=True)
                return base.json([])
            form = req.form()
            s = me["list"].get(e["idMal"]) or {"id": e["idMal"], "status": "plan_to_watch", "score": 0, "num_episodes_watched": 0}
            if form.get("status") is not None and form["status"] not in STATUSES:
                return error(400, "invalid_parameters", "status")
            if form.get("score") is not None and not (form["score"].isdigit() and int(form["score"]) <= 10):
                return error(400, "invalid_parameters", "score")
            s["status"] = form.get("status", s["status"])
            s["score"] = int(form.get("score", s["score"]))
            if form.get("num_watched_episodes", "").isdigit():
                watched = int(form["num_watched_episodes"])
                s["num_episodes_watched"] = min(watched, e["episodes"]) if e["episodes"] else watched
            s["updated_at"] = time.strftime("%Y-%m-%dT%H:%M:%S+00:00", time.gmtime())
            me["list"][e["idMal"]] = s
            print(f"-- MAL {me['name']}: {e['title']['romaji']} -> {s['status']}, {s['num_episodes_watched']} watched", flush=True)
            return base.json(list_status(s))
    return None


def jikan(req):
    m = re.fullmatch(r"/v4/users/([^/]+)(?:/animelist(?:/(all|\w+))?)?", req.path)
    if not m or req.method != "GET":
        return None
    u = USERS.get(m.group(1).lower())
    if u is None:
        return base.json({"status": 404, "type": "BadResponseException", "message": "Resource does not exist",
                          "error": "404 on https://myanimelist.net/profile/" + m.group(1)}, 404)
    if "/animelist" not in req.path:
        image = picture("userimages", u["id"]) + ".jpg"
        return base.json({"data": {"mal_id": u["id"], "username": u["name"], "url": "https://myanimelist.net/profile/" + u["name"],
                                   "images": {"jpg": {"image_url": image}, "webp": {"image_url": image[:-4] + ".webp"}},
                                   "joined": u["joined"] + "T00:00:00+00:00"}})
    wanted = m.group(2) or "all"
    print(f"-- Jikan: {u['name']}'s list read", flush=True)
    data = []
    for s in sorted(u["list"].values(), key=lambda s: s["updated_at"], reverse=True):
        e = anime(s["id"])
        if e is None or wanted not in ("all", s["status"]):
            continue
        pic = picture("anime", e["idMal"])
        data.append({"entry": {"mal_id": e["idMal"], "url": f"https://myanimelist.net/anime/{e['idMal']}", "title": e["title"]["romaji"],
                               "images": {"jpg": {"image_url": pic + ".jpg", "small_image_url": pic + "t.jpg",
                                                  "large_image_url": pic + "l.jpg"}}},
                     "score": s["score"], "status": s["status"], "episodes_watched": s["num_episodes_watched"],
                     "updated_at": s["updated_at"]})
    return base.json({"data": data})


base.route("myanimelist.net", website)
base.route("api.myanimelist.net", api)
base.route("api.jikan.moe", jikan)
base.route("cdn.myanimelist.net", base.image)
