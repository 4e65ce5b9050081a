"""Stand-in for Discord, the parts the app calls:
- discord.com/api/v10: an invite with its guild, channel and counts (members, and those online, which
  includes the users connected to the gateway), the user behind a token (users/@me), and an
  application's external assets (a picture URL made into a media-proxy path);
- gateway.discord.gg: the gateway as a WebSocket: hello, heartbeat acknowledgements, identify (READY,
  or close 4004 for an unknown token) and presence updates, which are kept per user and printed to the
  server log;
- cdn.discordapp.com: guild icons and avatars (placeholder pictures).

Guilds, invites and users (with their tokens) are in stubs/data/discord.json."""
import base64
import hashlib
import json as jsonlib
import re
import secrets
import struct

import base

DATA = base.load("discord.json")
USERS = {u["id"]: u for u in DATA["users"]}
GUILDS = {g["id"]: g for g in DATA["guilds"]}
HEARTBEAT_MS = 41250
PRESENCES = {}  # user id -> the last presence (op 3 "d") a gateway session sent
CONNECTED = {}  # user id -> open gateway sessions


def error(status, message, code=0):
    return base.json({"message": message, "code": code}, status)


def user_by_token(token):
    token = (token or "").strip()
    return next((u for u in USERS.values() if u["token"] and u["token"] == token), None)


def user_object(u):
    return {"id": u["id"], "username": u["username"], "global_name": u["global_name"], "avatar": u["avatar"],
            "discriminator": "0", "public_flags": 0}


def online(user_id):
    return CONNECTED.get(user_id, 0) > 0 or USERS[user_id]["status"] != "offline"


def invite(code, with_counts):
    inv = next((i for i in DATA["invites"] if i["code"] == code), None)
    if inv is None:
        return error(404, "Unknown Invite", 10006)
    g = GUILDS[inv["guild"]]
    channel = next(c for c in g["channels"] if c["id"] == inv["channel"])
    out = {"type": 0, "code": code, "expires_at": None,
           "guild": {k: g[k] for k in ("id", "name", "icon", "description", "verification_level", "nsfw_level")} | {"features": []},
           "channel": channel, "inviter": user_object(USERS[inv["inviter"]])}
    if with_counts:
        out["approximate_member_count"] = len(g["members"])
        out["approximate_presence_count"] = sum(1 for m in g["members"] if online(m))
    return base.json(out)


def rest(req):
    m = re.fullmatch(r"/api/v10/invites/([\w-]+)", req.path)
    if m and req.method == "GET":
        return invite(m.group(1), req.query.get("with_counts") == "true")
    if req.path == "/api/v10/users/@me" and req.method == "GET":
        u = user_by_token(req.header("Authorization"))
        return base.json(user_object(u)) if u else error(401, "401: Unauthorized")
    m = re.fullmatch(r"/api/v10/applications/(\d*)/external-assets", req.path)
    if m and req.method == "POST":
        if user_by_token(req.header("Authorization")) is None:
            return error(401, "401: Unauthorized")
        urls = (req.json() or {}).get("urls") or []
        if not urls or not all(re.match(r"https?://", u) for u in urls):
            return error(400, "Invalid Form Body", 50035)
        out = []
        for url in urls:
            scheme, rest_of = url.split("://", 1)
            digest = hashlib.sha1(url.encode()).hexdigest()[:24]
            out.append({"url": url, "external_asset_path": f"external/{digest}/{scheme}/{rest_of}"})
        return base.json(out)
    return None


# ---- the gateway -----------------------------------------------------------------------------------

def read_frame(rfile):
    """One WebSocket frame from the client: (opcode, fin, payload), or None at the end of the stream."""
    head = rfile.read(2)
    if len(head) < 2:
        return None
    fin, opcode, masked, length = head[0] & 0x80, head[0] & 0x0F, head[1] & 0x80, head[1] & 0x7F
    if length == 126:
        length, = struct.unpack(">H", rfile.read(2))
    elif length == 127:
        length, = struct.unpack(">Q", rfile.read(8))
    mask = rfile.read(4) if masked else b"\0\0\0\0"
    data = rfile.read(length)
    if len(data) < length:
        return None
    return opcode, fin, bytes(b ^ mask[i % 4] for i, b in enumerate(data))


def frame(opcode, payload):
    n = len(payload)
    head = bytes([0x80 | opcode]) + (bytes([n]) if n < 126 else struct.pack(">BH", 126, n) if n < 65536
                                     else struct.pack(">BQ", 127, n))
    return head + payload


class Session:
    def __init__(self, handler):
        self.h, self.user, self.seq = handler, None, 0

    def send(self, obj):
        self.h.wfile.write(frame(1, jsonlib.dumps(obj).encode()))

    def close(self, code, reason):
        self.h.wfile.write(frame(8, struct.pack(">H", code) + reason.encode()))
        print(f"-- discord gateway: closed {code} {reason}", flush=True)

    def keep_presence(self, d):
        PRESENCES[self.user["id"]] = d
        acts = ", ".join(" · ".join(str(a.get(k)) for k in ("name", "details", "state") if a.get(k))
                         for a in d.get("activities") or []) or "no activity"
        print(f"-- discord presence {self.user['username']}: {d.get('status')} · {acts}", flush=True)

    def run(self):
        self.send({"op": 10, "d": {"heartbeat_interval": HEARTBEAT_MS}, "s": None, "t": None})
        text = b""
        try:
            while True:
                got = read_frame(self.h.rfile)
                if got is None:
                    return
                opcode, fin, payload = got
                if opcode == 8:
                    self.h.wfile.write(frame(8, payload[:2]))
                    return
                if opcode == 9:
                    self.h.wfile.write(frame(10, payload))
                    continue
                if opcode in (0, 1):
                    text += payload
                    if fin:
                        if not self.message(jsonlib.loads(text)):
                            return
                        text = b""
        finally:
            if self.user:
                with base.LOCK:
                    CONNECTED[self.user["id"]] -= 1
                print(f"-- discord gateway: {self.user['username']} disconnected", flush=True)

    def message(self, msg):
        """Handles one payload; False ends the session."""
        op, d = msg.get("op"), msg.get("d")
        if op == 1:
            self.send({"op": 11})
        elif op == 2:
            if self.user:
                self.close(4005, "Already authenticated.")
                return False
            user = user_by_token((d or {}).get("token"))
            if user is None:
                self.close(4004, "Authentication failed.")
                return False
            self.user = user
            with base.LOCK:
                CONNECTED[user["id"]] = CONNECTED.get(user["id"], 0) + 1
            print(f"-- discord gateway: {user['username']} identified", flush=True)
            self.seq += 1
            self.send({"op": 0, "t": "READY", "s": self.seq,
                       "d": {"v": 10, "user": user_object(user), "session_id": secrets.token_hex(16),
                             "guilds": [{"id": g["id"], "unavailable": True} for g in GUILDS.values() if user["id"] in g["members"]]}})
            if d.get("presence"):
                self.keep_presence(d["presence"])
        elif op == 3:
            if not self.user:
                self.close(4003, "Not authenticated.")
                return False
            self.keep_presence(d or {})
        else:
            self.close(4001, "Unknown opcode.")
            return False
        return True


def gateway(req):
    key = req.header("Sec-WebSocket-Key")
    if (req.header("Upgrade") or "").lower() != "websocket" or not key:
        return base.text("Upgrade Required", status=426)
    accept = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest()).decode()
    req.handler.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                             f"Sec-WebSocket-Accept: {accept}\r\n\r\n").encode())
    print(f"GET gateway.discord.gg{req.handler.path} -> 101, a WebSocket", flush=True)
    Session(req.handler).run()
    return base.TakenOver()


base.route("discord.com", rest)
base.route("gateway.discord.gg", gateway)
base.route("cdn.discordapp.com", base.image)
