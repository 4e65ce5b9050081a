"""Stand-in for the TMDB proxies the app calls (tmdb-proxy.example, media-proxy.example and
aniversee.vercel.app, all under /api/tmdb: search, discover, tv/movie details with credits, images and
external ids, seasons with their episodes and stills), for animap.id's TMDB-to-AniList look-up, and for
image.tmdb.org (every picture a plain solid-colour PNG).

A TMDB show is the catalogue's titles that share a TMDB id, one season each (stubs/data/catalogue.json)."""
import base

GENRE_IDS = {"Action": 10759, "Adventure": 10759, "Comedy": 35, "Drama": 18, "Romance": 10749, "Mystery": 9648,
             "Fantasy": 10765, "Supernatural": 10765, "Horror": 27, "Sci-Fi": 878, "Mecha": 878, "Thriller": 9648}
TV_STATUS = {"RELEASING": "Returning Series", "FINISHED": "Ended", "NOT_YET_RELEASED": "In Production"}
PER_PAGE = 20


def shows():
    """TMDB id and kind -> the catalogue entries of that show, in season order."""
    out = {}
    for e in base.catalogue():
        out.setdefault((e["tmdb"]["type"], e["tmdb"]["id"]), []).append(e)
    return {k: sorted(v, key=lambda e: e["tmdb"]["season"]) for k, v in out.items()}


def image_path(kind, tmdb_id, n=0):
    return f"/{kind}-{tmdb_id}-{n}.png"


def date(e):
    d = e["startDate"]
    return f"{d['year']:04d}-{d['month']:02d}-{d['day']:02d}"


def summary(kind, tmdb_id, entries):
    """A search or discover result."""
    first = entries[0]
    genre_ids = sorted({16} | {GENRE_IDS[g] for e in entries for g in e["genres"] if g in GENRE_IDS})
    scores = [e["averageScore"] for e in entries if e["averageScore"]]
    item = {"id": tmdb_id, "media_type": kind, "original_language": "ja", "overview": first["description"],
            "poster_path": image_path("poster", tmdb_id), "backdrop_path": image_path("backdrop", tmdb_id),
            "genre_ids": genre_ids, "vote_average": round(sum(scores) / len(scores) / 10, 1) if scores else 0,
            "vote_count": max(e["popularity"] for e in entries) // 100,
            "popularity": max(e["popularity"] for e in entries) / 1000.0, "adult": False}
    if kind == "movie":
        item.update(title=first["title"]["english"], original_title=first["title"]["native"], release_date=date(first))
    else:
        item.update(name=first["title"]["english"], original_name=first["title"]["native"], first_air_date=date(first))
    return item


def details(kind, tmdb_id, entries, append):
    item = summary(kind, tmdb_id, entries)
    first = entries[0]
    item.pop("genre_ids")
    item["genres"] = [{"id": GENRE_IDS.get(g, 16), "name": g} for g in first["genres"]]
    item["tagline"] = ""
    item["imdb_id"] = None
    if kind == "movie":
        item.update(runtime=first["duration"], status="Released")
    else:
        item.update(episode_run_time=[first["duration"]], status=TV_STATUS[entries[-1]["status"]],
                    number_of_seasons=len(entries),
                    number_of_episodes=sum(e["episodes"] or len(episodes(e)) for e in entries),
                    seasons=[{"season_number": e["tmdb"]["season"], "name": f"Season {e['tmdb']['season']}",
                              "episode_count": e["episodes"] or len(episodes(e)), "air_date": date(e),
                              "poster_path": image_path("season", tmdb_id, e["tmdb"]["season"])} for e in entries])
    if "credits" in append:
        cast, seen = [], set()
        for e in entries:
            for c in e["cast"]:
                if c["name"] not in seen:
                    seen.add(c["name"])
                    cast.append({"id": 7000 + len(cast) + tmdb_id % 1000 * 100, "name": c["name"], "character": c["character"],
                                 "order": len(cast), "profile_path": image_path("person", tmdb_id, len(cast))})
        item["credits"] = {"cast": cast, "crew": []}
    if "images" in append:
        item["images"] = {"backdrops": [{"file_path": image_path("backdrop", tmdb_id, 1), "width": 1920, "height": 1080,
                                         "iso_639_1": None, "vote_average": 5.4}],
                          "logos": [{"file_path": image_path("logo", tmdb_id), "width": 500, "height": 200,
                                     "iso_639_1": "en", "vote_average": 5.2}],
                          "posters": []}
    if "external_ids" in append:
        item["external_ids"] = {"imdb_id": None, "tvdb_id": None}
    return item


def episodes(e):
    """A season's episodes: its count, or those aired so far while it airs."""
    if e.get("airing"):
        import anilist
        return [ep for ep, at in anilist.airings(e) if at <= __import__("time").time()]
    return list(range(1, (e["episodes"] or 0) + 1))


def season(tmdb_id, entries, number):
    e = next((x for x in entries if x["tmdb"]["season"] == number), None)
    if e is None:
        return None
    return {"season_number": number, "name": f"Season {number}", "air_date": date(e),
            "episodes": [{"episode_number": n, "season_number": number, "name": f"Episode {n}",
                          "overview": f"{e['title']['english']}, episode {n}.", "runtime": e["duration"],
                          "still_path": image_path("still", tmdb_id, number * 1000 + n), "vote_average": 0}
                         for n in episodes(e)]}


def results(req, items):
    page = max(1, int(req.query.get("page") or 1))
    total = len(items)
    return base.json({"page": page, "results": items[(page - 1) * PER_PAGE:page * PER_PAGE],
                      "total_results": total, "total_pages": max(1, -(-total // PER_PAGE))})


def listing(req, kinds):
    """search/{tv|movie|multi} and discover/{tv|movie}."""
    q, out = req.query, []
    words = (q.get("query") or "").lower().split()
    year = q.get("first_air_date_year") or q.get("primary_release_year") or q.get("year")
    wanted_genres = {int(g) for g in (q.get("with_genres") or "").replace("|", ",").split(",") if g.strip().isdigit()}
    for (kind, tmdb_id), entries in shows().items():
        if kind not in kinds:
            continue
        titles = " ".join(v for e in entries for v in e["title"].values()).lower()
        item = summary(kind, tmdb_id, entries)
        if any(w not in titles for w in words):
            continue
        if year and (item.get("first_air_date") or item.get("release_date"))[:4] != year:
            continue
        if not wanted_genres <= set(item["genre_ids"]):
            continue
        if item["vote_count"] < int(q.get("vote_count.gte") or 0):
            continue
        out.append(item)
    key, _, order = (q.get("sort_by") or "popularity.desc").partition(".")
    out.sort(key=lambda i: i.get(key) or 0, reverse=order != "asc")
    return results(req, out)


def handle(req):
    if req.method not in ("GET", "HEAD") or not req.path.startswith("/api/tmdb/"):
        return None
    parts = req.path[len("/api/tmdb/"):].strip("/").split("/")
    if parts[0] == "search" and len(parts) == 2:
        return listing(req, {"multi": ("tv", "movie")}.get(parts[1], (parts[1],)))
    if parts[0] == "discover" and len(parts) == 2:
        return listing(req, (parts[1],))
    if parts[0] in ("tv", "movie") and len(parts) >= 2 and parts[1].isdigit():
        entries = shows().get((parts[0], int(parts[1])))
        if not entries:
            return base.json({"success": False, "status_code": 34,
                              "status_message": "The resource you requested could not be found."}, 404)
        if len(parts) == 2:
            return base.json(details(parts[0], int(parts[1]), entries, (req.query.get("append_to_response") or "").split(",")))
        if parts[0] == "tv" and len(parts) == 4 and parts[2] == "season" and parts[3].isdigit():
            s = season(int(parts[1]), entries, int(parts[3]))
            return base.json(s) if s else base.json({"success": False, "status_code": 34}, 404)
    return None


def animap(req):
    """animap.id/api/map/tmdb/{id}: the AniList ids of a TMDB id, first season first."""
    parts = req.path.strip("/").split("/")
    if parts[:3] != ["api", "map", "tmdb"] or len(parts) != 4 or not parts[3].isdigit():
        return None
    ids = [e["id"] for (kind, tmdb_id), entries in shows().items() if tmdb_id == int(parts[3]) for e in entries]
    return base.json({"tmdb_id": int(parts[3]), "anilist_id": ids}) if ids else base.json({"error": "not mapped"}, 404)


base.route(["tmdb-proxy.example", "media-proxy.example", "aniversee.vercel.app"], handle)
base.route("animap.id", animap)
base.route("image.tmdb.org", base.image)
