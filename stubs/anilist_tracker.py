"""Stand-in for AniList as a tracker: the implicit-grant authorisation page on anilist.co, which hands the
app zenkai://anilist-auth#access_token=…, and on graphql.anilist.co (root fields added to anilist.py's
reader) Viewer, User, MediaListCollection, SaveMediaListEntry, DeleteMediaListEntry and Media.mediaListEntry.

The users and their starting anime lists are in stubs/data/trackers.json; the lists change in memory. A
Bearer token names the user it was issued to on the authorisation page; lists are public to read."""
import html
import itertools
import secrets
import time
import urllib.parse

import anilist
import base
from anilist import GraphQLError

ORDER = ["CURRENT", "PLANNING", "COMPLETED", "DROPPED", "PAUSED", "REPEATING"]
LIST_NAMES = {"CURRENT": "Watching", "PLANNING": "Planning", "COMPLETED": "Completed", "DROPPED": "Dropped",
              "PAUSED": "Paused", "REPEATING": "Rewatching"}
SCORE_STEP = {"POINT_100": 1, "POINT_10_DECIMAL": 10, "POINT_10": 10, "POINT_5": 20, "POINT_3": 100 / 3}

ENTRY_IDS = itertools.count(500001)
USERS = {u["id"]: {"id": u["id"], "name": u["name"], "list": {e["mediaId"]: dict(e, id=next(ENTRY_IDS)) for e in u["list"]}}
         for u in base.load("trackers.json")["anilist"]["users"]}
TOKENS = {}  # access token -> user id


def user_object(u):
    avatar = f"https://s4.anilist.co/file/anilistcdn/user/avatar/large/b{u['id']}.png"
    return {"id": u["id"], "name": u["name"], "avatar": {"large": avatar, "medium": avatar}}


def viewer(ctx, required=True):
    auth = ctx["req"].header("Authorization") or ""
    if not auth.startswith("Bearer "):
        if required:
            raise GraphQLError("Unauthorized.")
        return None
    user_id = TOKENS.get(auth[len("Bearer "):].strip())
    if user_id is None:
        raise GraphQLError("Invalid token")
    return USERS[user_id]


def entry_object(u, e):
    def score(args, ctx):
        step = SCORE_STEP.get(args.get("format") or "POINT_100")
        if step is None:
            raise GraphQLError(f'Value "{args["format"]}" does not exist in "ScoreFormat" enum.')
        return round(e["score"] / step, 1) if args.get("format") == "POINT_10_DECIMAL" else round(e["score"] / step)
    return {"id": e["id"], "userId": u["id"], "mediaId": e["mediaId"], "status": e["status"], "progress": e["progress"],
            "score": score, "updatedAt": e["updatedAt"], "media": anilist.media(anilist.by_id(e["mediaId"])),
            "user": user_object(u)}


def find_user(args):
    if all(args.get(k) is None for k in ("id", "userId", "name", "userName")):
        raise GraphQLError("Not Found.")
    for u in USERS.values():
        if args.get("id") in (None, u["id"]) and args.get("userId") in (None, u["id"]) \
                and (args.get("name") or args.get("userName") or u["name"]).lower() == u["name"].lower():
            return u
    raise GraphQLError("Not Found.")


def list_collection(args, ctx):
    if args.get("userId") is None and args.get("userName") is None:
        raise GraphQLError("Either a userId or userName must be given.")
    u = find_user(args)
    entries = [e for e in u["list"].values() if args.get("type", "ANIME") == "ANIME"
               and args.get("status") in (None, e["status"])]
    lists = []
    for status in ORDER:
        rows = sorted((e for e in entries if e["status"] == status), key=lambda e: -e["updatedAt"])
        if rows:
            lists.append({"name": LIST_NAMES[status], "status": status, "isCustomList": False,
                          "entries": [entry_object(u, e) for e in rows]})
    print(f"-- AniList: {u['name']}'s list read, {len(entries)} entries", flush=True)
    return {"lists": lists, "user": user_object(u), "hasNextChunk": False}


def save_entry(args, ctx):
    if not ctx["mutation"]:
        raise GraphQLError('Cannot query field "SaveMediaListEntry" on type "Query".')
    u = viewer(ctx)
    with base.LOCK:
        existing = next((e for e in u["list"].values() if e["id"] == args.get("id")), None) \
            or u["list"].get(args.get("mediaId"))
        media = anilist.by_id(existing["mediaId"] if existing else args.get("mediaId"))
        if media is None:
            raise GraphQLError("validation")
        if args.get("status") is not None and args["status"] not in ORDER:
            raise GraphQLError(f'Value "{args["status"]}" does not exist in "MediaListStatus" enum.')
        e = existing or {"id": next(ENTRY_IDS), "mediaId": media["id"], "status": "CURRENT", "progress": 0, "score": 0}
        if args.get("status") is not None:
            e["status"] = args["status"]
        if args.get("progress") is not None:
            e["progress"] = max(0, min(args["progress"], media["episodes"] or args["progress"]))
        if args.get("scoreRaw") is not None:
            e["score"] = max(0, min(100, args["scoreRaw"]))
        elif args.get("score") is not None:
            e["score"] = max(0, min(100, round(args["score"] * 10)))
        e["updatedAt"] = int(time.time())
        u["list"][media["id"]] = e
        print(f"-- AniList {u['name']}: {media['title']['romaji']} -> {e['status']}, progress {e['progress']}", flush=True)
        return entry_object(u, e)


def delete_entry(args, ctx):
    if not ctx["mutation"]:
        raise GraphQLError('Cannot query field "DeleteMediaListEntry" on type "Query".')
    u = viewer(ctx)
    with base.LOCK:
        found = next((m for m, e in u["list"].items() if e["id"] == args.get("id")), None)
        if found is None:
            raise GraphQLError("Not Found.")
        del u["list"][found]
    print(f"-- AniList {u['name']}: {anilist.by_id(found)['title']['romaji']} removed from the list", flush=True)
    return {"deleted": True}


def media_list_entry(entry, args, ctx):
    u = viewer(ctx, required=False)
    e = u and u["list"].get(entry["id"])
    return entry_object(u, e) if e else None


anilist.ROOTS.update(Viewer=lambda args, ctx: user_object(viewer(ctx)), User=lambda args, ctx: user_object(find_user(args)),
                     MediaListCollection=list_collection, SaveMediaListEntry=save_entry, DeleteMediaListEntry=delete_entry)
anilist.MEDIA_FIELDS["mediaListEntry"] = media_list_entry


def authorise(req):
    """The implicit grant: pick an account, then back to the app's link with a token for it."""
    if req.path != "/api/v2/oauth/authorize":
        return None
    q = req.query
    if not q.get("client_id") or q.get("response_type") != "token":
        return base.html("<h1>Invalid request</h1><p>This client uses the implicit grant (response_type=token).</p>", 400)
    redirect = q.get("redirect_uri") or "zenkai://anilist-auth"
    name = q.get("user")
    u = next((u for u in USERS.values() if name and u["name"].lower() == name.lower()), None)
    if u is None:
        links = "".join(f'<li><a href="?{urllib.parse.urlencode(dict(q, user=x["name"]))}">Log in as '
                        f'{html.escape(x["name"])} and authorise</a></li>' for x in USERS.values())
        return base.html(f"<h1>Authorise client {html.escape(q['client_id'])}</h1><ul>{links}</ul>")
    token = secrets.token_urlsafe(32)
    with base.LOCK:
        TOKENS[token] = u["id"]
    return base.redirect(f"{redirect}#access_token={token}&token_type=Bearer&expires_in=31536000")


base.route("anilist.co", authorise)
