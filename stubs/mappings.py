"""Stand-in for the two mapping files the app fetches at start-up, built from stubs/data/catalogue.json:
- mapping.example/anime-mapping.json and mapping-fallback.example/api/anime-mapping.json: AniList id ->
  the multi-audio sites' series slug, season and episode offset;
- the AniBridge mappings release file on github.com and its copy on raw.githubusercontent.com: AniList id
  -> MAL, TMDB show and season, or TMDB movie. The app keeps a downloaded file only above 500 kB and
  1,000 entries, so with this small catalogue it keeps its bundled index."""
import base


def anime_mapping():
    return {str(e["id"]): [{"saltId": base.series_slug(e), "season": e["tmdb"]["season"], "startEpisode": 1,
                            "dekhoSlug": base.series_slug(e), "episodeOffset": 0}] for e in base.catalogue()}


def anibridge():
    out = {}
    for e in base.catalogue():
        t = e["tmdb"]
        key = f"tmdb_movie:{t['id']}" if t["type"] == "movie" else f"tmdb_show:{t['id']}:s{t['season']}"
        count = e["episodes"] or 9999
        out[f"anilist:{e['id']}"] = {f"mal:{e['idMal']}": {}, key: {} if t["type"] == "movie" else {f"1-{count}": f"1-{count}"}}
    return out


def handle(req):
    if req.host == "mapping.example" and req.path == "/anime-mapping.json" or \
            req.host == "mapping-fallback.example" and req.path == "/api/anime-mapping.json":
        return base.json(anime_mapping())
    if req.path in ("/example-owner/anibridge-mappings/releases/download/v3/mappings.min.json",
                    "/example-owner/anibridge-mappings/main/data/out/mappings.min.json"):
        return base.json(anibridge())
    return None


base.route(["mapping.example", "mapping-fallback.example", "github.com", "raw.githubusercontent.com"], handle)
