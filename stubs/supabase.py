"""Stand-in for the app's Supabase project (-Dsupabase.url=http://localhost:PORT, anon key base.ANON_KEY), the
three services the supabase-kt client calls:
- Auth (GoTrue, /auth/v1): sign-up and sign-in with e-mail and password (passwords are checked; a wrong one is
  refused with GoTrue's "Invalid login credentials"), the Google ID-token sign-in (the token's claims are read, its
  signature is not checked), session refresh (a refresh token stays valid until its session signs out), the user
  behind an access token, sign-out. Access tokens are JWTs naming the user; they last an hour.
- Database (PostgREST, /rest/v1/<table>): the tables the code reads and writes (profiles, watchlist, watch_history,
  community_messages, community_reactions, notifications, watch_parties, app_config, streaming_servers) with
  select columns, the filters eq/neq/gt/gte/lt/lte/like/ilike/in/is (and not.), or=(…)/and=(…), order, limit and
  offset or a Range header, insert, upsert (on_conflict, merge-duplicates), update and delete, and Prefer
  return=representation. The server fills what the database would: ids (uuid or serial), created_at, updated_at,
  watched_at, a message's reactions (counted from community_reactions) and the columns' defaults.
- Storage (/storage/v1): uploads to the public buckets (avatars, banners), served back at
  /storage/v1/object/public/<bucket>/<path>.
No Realtime: the app installs no Realtime plugin. Rows live in memory for the server's life, seeded from
stubs/data/supabase.json (an owner account, a few users, their lists, messages in the channels general and anime,
notifications, rooms, streaming servers and app config). Sign-ups, sign-ins and writes are printed to the log."""
import base64
import copy
import datetime
import hashlib
import hmac
import json as jsonlib
import re
import secrets
import time
import uuid

import base

SECRET = secrets.token_bytes(32)  # signs the access tokens of this server's life
TOKEN_SECONDS = 3600
SEED = base.load("supabase.json")

USERS = {}  # id -> {id, email, password (salted hash), salt, user_metadata, app_metadata, created_at, ...}
SESSIONS = {}  # session id -> {"user": id, "refresh": set of refresh tokens}
REFRESH = {}  # refresh token -> session id
BLOBS = {}  # "bucket/path" -> (content type, bytes)


def now_iso(minutes_ago=0):
    t = datetime.datetime.now(datetime.timezone.utc) - datetime.timedelta(minutes=minutes_ago)
    return t.isoformat(timespec="microseconds")


def now_ms():
    return int(time.time() * 1000)


# ─── Tables ──────────────────────────────────────────────────────────────────

# Per table: the primary key, how it is made (uuid, serial, or given), the columns filled on insert, and the
# timestamp columns set on every insert or update.
SCHEMA = {
    "profiles": {"key": ["id"], "make": None, "stamp": ["updated_at"], "defaults": {
        "display_name": None, "username": None, "bio": None, "bio_font": None, "avatar_url": None, "banner_url": None,
        "favorite_anime": None, "otaku_rank": "Genin", "avatar_decoration": None, "avatar_frame": None,
        "text_effect": None, "profile_effect": None, "banner_theme": None, "nameplate": None, "nameplate_emoji": None,
        "banner_effect": None, "is_admin": False, "role": None, "roles": [], "custom_tag": None, "exp": 0, "level": 1,
        "streak_count": 1, "longest_streak": 1, "last_active_date": None, "anilist_sync": None, "mal_sync": None,
        "time_spent_anime": 0, "time_spent_manga": 0, "time_spent_novel": 0, "time_spent_app": 0,
        "time_spent_total": 0, "weekly_time_spent": 0, "daily_time_spent": 0, "manga_history_json": None,
        "novel_history_json": None, "manga_bookmarks_json": None, "current_activity": None,
        "current_activity_type": None, "current_activity_target_id": None, "last_seen_at": None, "is_online": False,
        "is_watchlist_private": False, "is_history_private": False, "is_manga_private": False,
        "is_novel_private": False, "email": None, "created_at": "now"}},
    "watchlist": {"key": ["id"], "unique": ["user_id", "anime_id"], "make": "serial", "stamp": ["updated_at"], "defaults": {
        "title": "", "cover": "", "banner": None, "score": None, "genres": [], "episodes": None,
        "status": "plan_to_watch", "progress_episode": 0, "release_year": None, "custom_tags": [], "added_at": "now"}},
    "watch_history": {"key": ["id"], "unique": ["user_id", "anime_id"], "make": "serial", "stamp": ["watched_at"], "defaults": {
        "title": "", "cover": "", "banner": None, "last_episode": 1, "total_episodes": None, "position_ms": 0,
        "duration_ms": 0}},
    "community_messages": {"key": ["id"], "make": "uuid", "stamp": [], "defaults": {
        "channel": "general", "message": "", "display_name": None, "username": None, "avatar_url": None, "role": "USER",
        "roles": [], "custom_tag": None, "avatar_decoration": None, "avatar_frame": None, "text_effect": None,
        "streak_count": None, "reactions": {}, "reply_to_id": None, "reply_to_username": None, "reply_to_text": None,
        "reply_to_user_id": None, "is_mention": False, "created_at": "now"}},
    "community_reactions": {"key": ["id"], "unique": ["message_id", "user_id", "emoji"], "make": "serial", "stamp": [],
                            "defaults": {"created_at": "now"}},
    "notifications": {"key": ["id"], "make": "uuid", "stamp": [], "defaults": {
        "user_id": None, "type": "system", "title": "", "message": "", "sender_id": None, "sender_name": None,
        "sender_avatar": None, "image_url": None, "action_url": None, "action_label": None, "channel": None,
        "target_id": None, "is_read": False, "is_claimed": False, "created_at": "now"}},
    "watch_parties": {"key": ["id"], "make": "uuid", "stamp": [], "defaults": {
        "name": "Anime Watch Party", "host_id": "", "host_name": "Otaku", "host_avatar": "", "anime_id": 0,
        "anime_title": "", "anime_cover": "", "id_mal": None, "episode": 1, "provider_id": "reanime-sub",
        "is_playing": True, "position_ms": 0, "updated_at": "now_ms", "created_at": "now_ms", "members": [],
        "is_private": False, "room_code": "", "host_last_active": "now_ms", "is_active": True}},
    "app_config": {"key": ["key"], "make": None, "stamp": [], "defaults": {"value": None}},
    "streaming_servers": {"key": ["id"], "make": None, "stamp": [], "defaults": {
        "name": "", "pattern": "", "server_badge": "HD", "is_direct_stream": False, "is_embed_only": False,
        "is_multi_audio": False, "is_active": True, "sort_order": 0}},
}
TABLES = {name: [] for name in SCHEMA}
SERIAL = {name: 0 for name in SCHEMA}


class PgError(Exception):
    def __init__(self, status, code, message, details=None, hint=None):
        super().__init__(message)
        self.status, self.body = status, {"code": code, "message": message, "details": details, "hint": hint}


def fill(table, row):
    """A new row with the columns the database fills: key, defaults, timestamps."""
    schema = SCHEMA[table]
    out = {col: now_iso() if d == "now" else now_ms() if d == "now_ms" else copy.deepcopy(d)
           for col, d in schema["defaults"].items()}
    out.update({k: v for k, v in row.items() if v is not None or k not in ("created_at", "added_at")})
    key = schema["key"][0]
    if schema["make"] == "serial" and not out.get(key):
        SERIAL[table] += 1
        out[key] = SERIAL[table]
    elif schema["make"] == "uuid" and not out.get(key):
        out[key] = str(uuid.uuid4())
    elif not out.get(key) and out.get(key) != 0:
        raise PgError(400, "23502", f'null value in column "{key}" of relation "{table}" violates not-null constraint')
    for col in schema["stamp"]:
        out[col] = now_iso()
    if table == "profiles" and out.get("email") is None and out["id"] in USERS:
        out["email"] = USERS[out["id"]]["email"]  # as the sign-up trigger would copy it
    return out


def same(table, a, b, cols):
    return all(a.get(c) == b.get(c) for c in cols)


def conflict_row(table, row, cols):
    return next((r for r in TABLES[table] if same(table, r, row, cols)), None)


def unique_sets(table):
    schema = SCHEMA[table]
    return [schema["key"]] + ([schema["unique"]] if "unique" in schema else [])


def insert(table, rows, on_conflict=None, merge=False, ignore=False):
    out = []
    for row in rows:
        row = dict(row)
        schema = SCHEMA[table]
        key = schema["key"][0]
        if schema["make"] and not row.get(key):
            row.pop(key, None)  # a serial or uuid key the client left at 0 / "" is made by the database
        target = on_conflict.split(",") if on_conflict else schema["key"]
        existing = conflict_row(table, row, target) if all(c in row for c in target) else None
        if existing is not None and (merge or ignore):
            if merge:
                for col, value in row.items():
                    if col == key or (value is None and col in schema["stamp"] + ["created_at", "added_at"]):
                        continue
                    existing[col] = value
                for col in schema["stamp"]:
                    existing[col] = now_iso()
            out.append(existing)
            continue
        new = fill(table, row)
        for cols in unique_sets(table):
            if conflict_row(table, new, cols) is not None:
                raise PgError(409, "23505", f'duplicate key value violates unique constraint "{table}_{"_".join(cols)}_key"',
                              f"Key ({', '.join(cols)})=({', '.join(str(new.get(c)) for c in cols)}) already exists.")
        TABLES[table].append(new)
        out.append(new)
    return out


# ─── PostgREST queries ───────────────────────────────────────────────────────

def split_top(s):
    """Splits a=b,c=(d,e) at the commas outside parentheses and quotes."""
    parts, depth, quoted, cur = [], 0, False, ""
    for ch in s:
        if ch == '"':
            quoted = not quoted
        elif not quoted and ch == "(":
            depth += 1
        elif not quoted and ch == ")":
            depth -= 1
        if ch == "," and depth == 0 and not quoted:
            parts.append(cur)
            cur = ""
        else:
            cur += ch
    if cur:
        parts.append(cur)
    return parts


def unquote(v):
    return v[1:-1].replace('\\"', '"') if len(v) >= 2 and v[0] == v[-1] == '"' else v


def as_text(v):
    if v is None:
        return "null"
    if isinstance(v, bool):
        return "true" if v else "false"
    if isinstance(v, (dict, list)):
        return jsonlib.dumps(v)
    return str(v)


def compare(cell, value):
    """-1/0/1 of a cell against a filter's text, numerically when both are numbers."""
    if isinstance(cell, (int, float)) and not isinstance(cell, bool):
        try:
            v = float(value)
            return (cell > v) - (cell < v)
        except ValueError:
            pass
    a = as_text(cell)
    return (a > value) - (a < value)


def like(pattern, text, flags=0):
    rx = "".join(".*" if c in "%*" else "." if c == "_" else re.escape(c) for c in pattern)
    return re.fullmatch(rx, text, flags | re.S) is not None


def test(cell, op, value):
    if op == "eq":
        return cell is not None and compare(cell, value) == 0
    if op == "neq":
        return cell is not None and compare(cell, value) != 0
    if op in ("gt", "gte", "lt", "lte"):
        if cell is None:
            return False
        c = compare(cell, value)
        return {"gt": c > 0, "gte": c >= 0, "lt": c < 0, "lte": c <= 0}[op]
    if op in ("like", "ilike"):
        return cell is not None and like(value, as_text(cell), re.I if op == "ilike" else 0)
    if op == "in":
        items = [unquote(x) for x in split_top(value.strip()[1:-1])] if value.startswith("(") else []
        return cell is not None and any(compare(cell, x) == 0 for x in items)
    if op == "is":
        v = value.lower()
        return cell is None if v == "null" else cell is (v == "true") if v in ("true", "false") else False
    if op == "cs":  # array contains
        items = [unquote(x) for x in split_top(value.strip()[1:-1])]
        return isinstance(cell, list) and all(x in [as_text(c) for c in cell] for x in items)
    raise PgError(400, "PGRST100", f'"failed to parse filter ({op}.{value})"')


def condition(column, expr):
    """A predicate for column=expr (op.value, not.op.value)."""
    negate = expr.startswith("not.")
    if negate:
        expr = expr[4:]
    op, _, value = expr.partition(".")
    return lambda row: test(row.get(column), op, value) != negate


def logic(kind, body):
    """or=(…) / and=(…) with nested or(…)/and(…)."""
    if not (body.startswith("(") and body.endswith(")")):
        raise PgError(400, "PGRST100", f'"failed to parse logic tree ({body})"')
    preds = []
    for part in split_top(body[1:-1]):
        m = re.match(r"^(not\.)?(or|and)(\(.*\))$", part)
        if m:
            inner = logic(m.group(2), m.group(3))
            preds.append((lambda p: (lambda r: not p(r)))(inner) if m.group(1) else inner)
        else:
            column, _, expr = part.partition(".")
            preds.append(condition(column, expr))
    return (lambda r: any(p(r) for p in preds)) if kind == "or" else (lambda r: all(p(r) for p in preds))


RESERVED = {"select", "order", "limit", "offset", "columns", "on_conflict"}


def where(req):
    preds = []
    for k, v in req.query_list:
        if k in RESERVED:
            continue
        if k in ("or", "and", "not.or", "not.and"):
            p = logic(k.split(".")[-1], v)
            preds.append((lambda p: (lambda r: not p(r)))(p) if k.startswith("not.") else p)
        else:
            preds.append(condition(k, v))
    return lambda row: all(p(row) for p in preds)


def ordered(rows, order):
    for term in reversed([t for t in (order or "").split(",") if t]):
        parts = term.split(".")
        col, desc = parts[0], "desc" in parts[1:]
        nulls_first = "nullsfirst" in parts[1:] or ("nullslast" not in parts[1:] and desc)
        present = [r for r in rows if r.get(col) is not None]
        missing = [r for r in rows if r.get(col) is None]
        present.sort(key=lambda r: (isinstance(r[col], str), r[col] if not isinstance(r[col], (dict, list)) else as_text(r[col])),
                     reverse=desc)
        rows = missing + present if nulls_first else present + missing
    return rows


def columns(rows, select):
    if not select or select.strip() == "*":
        return [copy.deepcopy(r) for r in rows]
    cols = []
    for c in split_top(select):
        c = c.strip()
        alias, _, name = c.rpartition(":")
        cols.append((alias or name.split("::")[0], name.split("::")[0]))
    return [{alias: copy.deepcopy(r.get(name)) for alias, name in cols} for r in rows]


def prefer(req):
    return {p.split("=")[0].strip(): (p.split("=", 1)[1].strip() if "=" in p else "")
            for p in (req.header("Prefer") or "").split(",") if p.strip()}


def page(req, rows):
    offset, limit = int(req.query.get("offset") or 0), req.query.get("limit")
    rng = re.match(r"(\d+)-(\d*)", req.header("Range") or "")
    if rng:
        offset = int(rng.group(1))
        if rng.group(2):
            limit = int(rng.group(2)) - offset + 1
    total = len(rows)
    rows = rows[offset:offset + int(limit)] if limit is not None else rows[offset:]
    return rows, offset, total


def rest(req, table):
    if table not in SCHEMA:
        raise PgError(404, "42P01", f'relation "public.{table}" does not exist')
    pref = prefer(req)
    with base.LOCK:
        if req.method in ("GET", "HEAD"):
            rows = ordered([r for r in TABLES[table] if where(req)(r)], req.query.get("order"))
            rows, offset, total = page(req, rows)
            out = columns(rows, req.query.get("select"))
            shown = f"{offset}-{offset + len(out) - 1}" if out else "*"
            counted = str(total) if pref.get("count") in ("exact", "planned", "estimated") else "*"
            return base.json(out, 200, {"Content-Range": f"{shown}/{counted}"})
        if req.method == "POST":
            body = req.json()
            rows = body if isinstance(body, list) else [body]
            wanted = req.query.get("columns")
            if wanted:
                keep = [c.strip('" ') for c in wanted.split(",")]
                rows = [{k: v for k, v in r.items() if k in keep} for r in rows]
            resolution = pref.get("resolution")
            written = insert(table, rows, req.query.get("on_conflict"), resolution == "merge-duplicates",
                             resolution == "ignore-duplicates")
            after_write(table, written)
            log(req, table, written)
            return represent(req, pref, written, 201)
        if req.method == "PATCH":
            changes = req.json() or {}
            hit = [r for r in TABLES[table] if where(req)(r)]
            for r in hit:
                r.update(copy.deepcopy(changes))
                for col in SCHEMA[table]["stamp"]:
                    r[col] = now_iso()
            after_write(table, hit)
            log(req, table, hit)
            return represent(req, pref, hit, 200)
        if req.method == "DELETE":
            test_row = where(req)
            hit = [r for r in TABLES[table] if test_row(r)]
            TABLES[table][:] = [r for r in TABLES[table] if not test_row(r)]
            after_write(table, hit)
            log(req, table, hit)
            return represent(req, pref, hit, 200)
    return base.json({"message": "method not allowed"}, 405)


def represent(req, pref, rows, status):
    if pref.get("return") == "representation":
        return base.json(columns(rows, req.query.get("select")), status)
    return base.Reply(201 if status == 201 else 204, b"", "application/json")


def after_write(table, rows):
    """What triggers would do: a message's reaction counts follow community_reactions."""
    if table == "community_reactions":
        for mid in {r.get("message_id") for r in rows}:
            counts = {}
            for r in TABLES["community_reactions"]:
                if r.get("message_id") == mid:
                    counts[r["emoji"]] = counts.get(r["emoji"], 0) + 1
            for m in TABLES["community_messages"]:
                if m["id"] == mid:
                    m["reactions"] = counts


def log(req, table, rows):
    what = {"POST": "written", "PATCH": "updated", "DELETE": "deleted"}[req.method]
    print(f"-- Supabase {table}: {len(rows)} row(s) {what}", flush=True)


# ─── Auth ────────────────────────────────────────────────────────────────────

def auth_error(status, code, msg, **extra):
    return base.json({"code": status, "error_code": code, "msg": msg} | extra, status)


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def unb64(s):
    return base64.urlsafe_b64decode(s + "=" * (-len(s) % 4))


def sign(claims):
    head = b64(jsonlib.dumps({"alg": "HS256", "typ": "JWT"}, separators=(",", ":")).encode()) + "." + b64(jsonlib.dumps(claims, separators=(",", ":")).encode())
    return head + "." + b64(hmac.new(SECRET, head.encode(), hashlib.sha256).digest())


def verify(token):
    """The claims of an access token this server signed and whose session is open, else None."""
    parts = (token or "").split(".")
    if len(parts) != 3:
        return None
    expected = b64(hmac.new(SECRET, (parts[0] + "." + parts[1]).encode(), hashlib.sha256).digest())
    if not hmac.compare_digest(expected, parts[2]):
        return None
    claims = jsonlib.loads(unb64(parts[1]))
    if claims.get("exp", 0) < time.time() or claims.get("session_id") not in SESSIONS:
        return None
    return claims


def digest(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt.encode(), 10000).hex()


def add_user(email, password, metadata, provider="email", uid=None, minutes_ago=0):
    salt = secrets.token_hex(8)
    created = now_iso(minutes_ago)
    user = {"id": uid or str(uuid.uuid4()), "email": email.lower(), "salt": salt,
            "password": digest(password, salt) if password else None, "user_metadata": metadata,
            "app_metadata": {"provider": provider, "providers": [provider]}, "created_at": created,
            "last_sign_in_at": None}
    USERS[user["id"]] = user
    return user


def user_json(u):
    return {"id": u["id"], "aud": "authenticated", "role": "authenticated", "email": u["email"], "phone": "",
            "email_confirmed_at": u["created_at"], "confirmed_at": u["created_at"],
            "last_sign_in_at": u["last_sign_in_at"], "app_metadata": u["app_metadata"],
            "user_metadata": u["user_metadata"], "created_at": u["created_at"], "updated_at": u["created_at"],
            "is_anonymous": False}


def session_for(user, session_id=None):
    if session_id is None:
        session_id = str(uuid.uuid4())
        SESSIONS[session_id] = {"user": user["id"], "refresh": set()}
        user["last_sign_in_at"] = now_iso()
    refresh = secrets.token_urlsafe(24)
    SESSIONS[session_id]["refresh"].add(refresh)
    REFRESH[refresh] = session_id
    issued = int(time.time())
    claims = {"aud": "authenticated", "sub": user["id"], "email": user["email"], "role": "authenticated",
              "session_id": session_id, "iat": issued, "exp": issued + TOKEN_SECONDS, "is_anonymous": False,
              "app_metadata": user["app_metadata"], "user_metadata": user["user_metadata"]}
    return {"access_token": sign(claims), "token_type": "bearer", "expires_in": TOKEN_SECONDS,
            "expires_at": issued + TOKEN_SECONDS, "refresh_token": refresh, "user": user_json(user)}


def by_email(email):
    email = (email or "").strip().lower()
    return next((u for u in USERS.values() if u["email"] == email), None)


def bearer(req):
    value = req.header("Authorization") or ""
    return value[7:].strip() if value.lower().startswith("bearer ") else ""


def signup(req):
    body = req.json() or {}
    email, password = (body.get("email") or "").strip(), body.get("password") or ""
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        return auth_error(400, "validation_failed", "Unable to validate email address: invalid format")
    if len(password) < 6:
        return auth_error(422, "weak_password", "Password should be at least 6 characters.",
                          weak_password={"reasons": ["length"]})
    if by_email(email):
        return auth_error(422, "user_already_exists", "User already registered")
    user = add_user(email, password, body.get("data") or {})
    print(f"-- Supabase auth: signed up {user['email']} ({user['id']})", flush=True)
    return base.json(session_for(user))


def token(req):
    grant = req.query.get("grant_type")
    body = req.json() or {}
    if grant == "password":
        user = by_email(body.get("email"))
        if user is None or user["password"] is None or not hmac.compare_digest(
                user["password"], digest(body.get("password") or "", user["salt"])):
            print(f"-- Supabase auth: wrong e-mail or password for {body.get('email')}", flush=True)
            return auth_error(400, "invalid_credentials", "Invalid login credentials")
        print(f"-- Supabase auth: signed in {user['email']}", flush=True)
        return base.json(session_for(user))
    if grant == "refresh_token":
        session_id = REFRESH.get(body.get("refresh_token") or "")
        if session_id not in SESSIONS:
            return auth_error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        return base.json(session_for(USERS[SESSIONS[session_id]["user"]], session_id))
    if grant == "id_token":
        return id_token(body)
    return auth_error(400, "validation_failed", "unsupported_grant_type")


def id_token(body):
    """Google's ID token: a JWT whose claims name the Google account (its signature is not checked here)."""
    if body.get("provider") not in ("google", "https://accounts.google.com"):
        return auth_error(400, "provider_disabled", f"Unsupported provider: provider is not enabled")
    try:
        claims = jsonlib.loads(unb64((body.get("id_token") or "").split(".")[1]))
    except (IndexError, ValueError):
        return auth_error(400, "bad_oauth_callback", "Bad ID token")
    if claims.get("iss") not in ("https://accounts.google.com", "accounts.google.com") or not claims.get("sub"):
        return auth_error(400, "bad_oauth_callback", "Bad ID token: unknown issuer")
    if claims.get("exp", 0) < time.time():
        return auth_error(400, "bad_oauth_callback", "Bad ID token: token is expired")
    if not claims.get("email"):
        return auth_error(400, "bad_oauth_callback", "Error getting user email from external provider")
    user = next((u for u in USERS.values() if u.get("google_sub") == claims["sub"]), None) or by_email(claims["email"])
    if user is None:
        user = add_user(claims["email"], None, {"full_name": claims.get("name"), "avatar_url": claims.get("picture"),
                                                "email": claims["email"], "sub": claims["sub"]}, "google")
    user["google_sub"] = claims["sub"]
    if "google" not in user["app_metadata"]["providers"]:
        user["app_metadata"]["providers"].append("google")
    print(f"-- Supabase auth: Google sign-in {user['email']}", flush=True)
    return base.json(session_for(user))


def logout(req):
    claims = verify(bearer(req))
    if claims is None:
        return auth_error(401, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is expired")
    scope = req.query.get("scope", "global")
    uid = claims["sub"]
    doomed = [claims["session_id"]] if scope == "local" else [
        s for s, v in SESSIONS.items() if v["user"] == uid and (scope == "global" or s != claims["session_id"])]
    for s in doomed:
        for r in SESSIONS.pop(s, {"refresh": set()})["refresh"]:
            REFRESH.pop(r, None)
    print(f"-- Supabase auth: signed out {USERS[uid]['email']} ({scope})", flush=True)
    return base.Reply(204, b"", "application/json")


def auth(req, path):
    with base.LOCK:
        if path == "/signup" and req.method == "POST":
            return signup(req)
        if path == "/token" and req.method == "POST":
            return token(req)
        if path == "/logout" and req.method == "POST":
            return logout(req)
        if path == "/user" and req.method == "GET":
            claims = verify(bearer(req))
            if claims is None:
                return auth_error(401, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is expired")
            return base.json(user_json(USERS[claims["sub"]]))
    return auth_error(404, "not_found", "Not Found")


# ─── Storage ─────────────────────────────────────────────────────────────────

BUCKETS = {"avatars", "banners"}


def storage(req, path):
    m = re.fullmatch(r"/object/public/([\w-]+)/(.+)", path)
    if m and req.method in ("GET", "HEAD"):
        blob = BLOBS.get(m.group(1) + "/" + m.group(2))
        if blob is None:
            return base.json({"statusCode": "404", "error": "not_found", "message": "Object not found"}, 400)
        return base.Reply(200, blob[1], blob[0], {"Cache-Control": "max-age=3600"})
    m = re.fullmatch(r"/object/([\w-]+)/(.+)", path)
    if m and req.method in ("POST", "PUT"):
        bucket, name = m.groups()
        if bucket not in BUCKETS:
            return base.json({"statusCode": "404", "error": "Bucket not found", "message": "Bucket not found"}, 400)
        if verify(bearer(req)) is None and bearer(req) != base.ANON_KEY:
            return base.json({"statusCode": "403", "error": "Unauthorized", "message": "invalid signature"}, 400)
        key = bucket + "/" + name
        with base.LOCK:
            if key in BLOBS and req.method == "POST" and (req.header("x-upsert") or "").lower() != "true":
                return base.json({"statusCode": "409", "error": "Duplicate", "message": "The resource already exists"}, 400)
            BLOBS[key] = (req.header("Content-Type") or "application/octet-stream", req.body)
        print(f"-- Supabase storage: {key} stored, {len(req.body)} bytes", flush=True)
        return base.json({"Key": key, "Id": str(uuid.uuid5(uuid.NAMESPACE_URL, key))})
    return base.json({"statusCode": "404", "error": "not_found", "message": "Not Found"}, 400)


# ─── Routing ─────────────────────────────────────────────────────────────────

def handle(req):
    m = re.match(r"^/(auth|rest|storage)/v1(/.*)?$", req.path)
    if not m:
        return None
    service, path = m.group(1), m.group(2) or "/"
    if service == "storage" and path.startswith("/object/public/"):
        return storage(req, path)
    if req.header("apikey") != base.ANON_KEY:
        return base.json({"message": "Invalid API key", "hint": "Double check your Supabase `anon` or `service_role` API key."}, 401)
    if service == "auth":
        return auth(req, path)
    token_ = bearer(req)
    if token_ and token_ != base.ANON_KEY and verify(token_) is None:
        return base.json({"code": "PGRST301", "message": "JWT expired", "details": None, "hint": None}, 401)
    if service == "storage":
        return storage(req, path)
    try:
        return rest(req, path.strip("/"))
    except PgError as e:
        print(f"-- Supabase {path}: {e.body['message']}", flush=True)
        return base.json(e.body, e.status)


# ─── Seed ────────────────────────────────────────────────────────────────────

def seed():
    ids = {}
    by_id = {e["id"]: e for e in base.catalogue()}
    for u in SEED["users"]:
        add_user(u["email"], u["password"], {"display_name": u["display_name"]}, uid=u["id"],
                 minutes_ago=u["created_minutes_ago"])
    for p in SEED["profiles"]:
        p = dict(p)
        ids[p["username"]] = p["id"]
        ago = p.pop("last_seen_minutes_ago", None)
        p["last_seen_at"] = now_iso(ago) if ago is not None else None
        p["email"] = USERS[p["id"]]["email"]
        p["created_at"] = USERS[p["id"]]["created_at"]
        p["last_active_date"] = now_iso(ago or 0)[:10]
        if p.get("favorite_anime"):  # as the profile editor stores a pick: id|title|cover|format|score
            e = by_id[int(p["favorite_anime"])]
            p["favorite_anime"] = "|".join([str(e["id"]), e["title"]["english"] or e["title"]["romaji"],
                                            f"https://s4.anilist.co/file/anilistcdn/media/anime/cover/large/bx{e['id']}.png",
                                            e["format"] or "", str(e["averageScore"] or "")])
        insert("profiles", [p])

    def title(anime_id):
        e = by_id[anime_id]
        return {"title": e["title"]["english"] or e["title"]["romaji"],
                "cover": f"https://s4.anilist.co/file/anilistcdn/media/anime/cover/large/bx{anime_id}.png",
                "banner": f"https://s4.anilist.co/file/anilistcdn/media/anime/banner/{anime_id}.png"}
    for w in SEED["watchlist"]:
        e = by_id[w["anime_id"]]
        row = {"user_id": ids[w["user"]], "anime_id": w["anime_id"], **title(w["anime_id"]), "genres": e["genres"],
               "episodes": e["episodes"], "status": w["status"], "progress_episode": w["progress_episode"],
               "score": w.get("score"), "release_year": str(e["seasonYear"]), "added_at": now_iso(w["minutes_ago"] + 60)}
        insert("watchlist", [row])[0]["updated_at"] = now_iso(w["minutes_ago"])
    for h in SEED["watch_history"]:
        row = {"user_id": ids[h["user"]], "anime_id": h["anime_id"], **title(h["anime_id"]),
               "last_episode": h["last_episode"], "total_episodes": by_id[h["anime_id"]]["episodes"],
               "position_ms": h["position_ms"], "duration_ms": h["duration_ms"]}
        insert("watch_history", [row])[0]["watched_at"] = now_iso(h["minutes_ago"])
    profiles = {p["id"]: p for p in TABLES["profiles"]}

    def sender(username):
        p = profiles[ids[username]]
        return {"user_id": p["id"], "display_name": p["display_name"], "username": p["username"],
                "avatar_url": p["avatar_url"], "role": p["role"] or "USER", "roles": p["roles"],
                "custom_tag": p["custom_tag"], "avatar_decoration": p["avatar_decoration"],
                "avatar_frame": p["avatar_frame"], "text_effect": p["text_effect"], "streak_count": p["streak_count"]}
    messages = []
    for m in SEED["community_messages"]:
        row = {**sender(m["user"]), "channel": m["channel"], "message": m["message"], "created_at": now_iso(m["minutes_ago"]),
               "is_mention": m.get("is_mention", False)}
        if "reply_to" in m:
            to = messages[m["reply_to"]]
            row.update(reply_to_id=to["id"], reply_to_username=to["username"], reply_to_text=to["message"][:80],
                       reply_to_user_id=to["user_id"])
        messages.append(insert("community_messages", [row])[0])
    for d in SEED["direct_messages"]:
        pair = sorted([ids[d["from"]], ids[d["to"]]])
        insert("community_messages", [{**sender(d["from"]), "channel": "dm_" + "_".join(pair), "message": d["message"],
                                       "created_at": now_iso(d["minutes_ago"])}])
    for r in SEED["community_reactions"]:
        written = insert("community_reactions", [{"message_id": messages[r["message"]]["id"], "user_id": ids[r["user"]],
                                                  "emoji": r["emoji"]}])
        after_write("community_reactions", written)
    for n in SEED["notifications"]:
        s = profiles[ids[n["sender"]]]
        insert("notifications", [{"user_id": ids[n["user"]] if n["user"] else None, "type": n["type"], "title": n["title"],
                                  "message": n["message"], "sender_id": s["id"], "sender_name": s["display_name"],
                                  "sender_avatar": s["avatar_url"], "action_url": n.get("action_url"),
                                  "action_label": n.get("action_label"), "channel": n.get("channel"),
                                  "created_at": now_iso(n["minutes_ago"])}])
    for w in SEED["watch_parties"]:
        host = profiles[ids[w["host"]]]
        at = now_ms() - w["minutes_ago"] * 60000
        members = [{"user_id": ids[u], "username": profiles[ids[u]]["username"],
                    "display_name": profiles[ids[u]]["display_name"], "avatar_url": profiles[ids[u]]["avatar_url"],
                    "is_host": u == w["host"], "joined_at": at} for u in w["members"]]
        insert("watch_parties", [{"name": w["name"], "host_id": host["id"], "host_name": host["display_name"],
                                  "host_avatar": host["avatar_url"], "anime_id": w["anime_id"],
                                  "anime_title": title(w["anime_id"])["title"], "anime_cover": title(w["anime_id"])["cover"],
                                  "id_mal": by_id[w["anime_id"]]["idMal"], "episode": w["episode"],
                                  "provider_id": w["provider_id"], "is_playing": w["is_playing"],
                                  "position_ms": w["position_ms"], "updated_at": now_ms(), "created_at": at,
                                  "host_last_active": now_ms(), "members": members, "is_private": w["is_private"],
                                  "room_code": w["room_code"]}])
    insert("streaming_servers", SEED["streaming_servers"])
    insert("app_config", [{"key": c["key"], "value": c["value"] if isinstance(c["value"], str) else jsonlib.dumps(c["value"])}
                          for c in SEED["app_config"]])


with base.LOCK:
    seed()
base.route(base.LOCAL, handle)
