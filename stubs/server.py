#!/usr/bin/env python3
"""The stand-in server: one local process that answers, in place of the web services the app calls,
every request the app sends while it is started here (README, "Stand-ins").

For the app it is an HTTP proxy (-Dhttp(s).proxyHost/Port): it answers CONNECT host:443, speaks TLS with
its own certificate (made on first run under stubs/.local, handed to the JVM as its trust store) and
passes each request to the stand-in module for its host. Supabase is reached straight at
http://localhost:PORT (-Dsupabase.url). A host with no stand-in is refused, as when offline.

    python3 stubs/server.py            the server alone (port: STUBS_PORT, default 8899)
    python3 stubs/server.py --options  the mvn -D options that point the app at it
    python3 stubs/server.py --running  exit 0 when it is already listening
"""
import glob
import hashlib
import http.server
import importlib
import os
import re
import socket
import socketserver
import ssl
import subprocess
import sys
import traceback

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import base  # noqa: E402

LOCAL_DIR = os.path.join(base.HERE, ".local")
CERT, KEY, STORE = (os.path.join(LOCAL_DIR, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
STORE_PASSWORD = "changeit"


def load_standins():
    for path in sorted(glob.glob(os.path.join(base.HERE, "*.py"))):
        name = os.path.basename(path)[:-3]
        if name not in ("server", "base"):
            importlib.import_module(name)


def ensure_certificate():
    """A certificate naming every host a stand-in answers, made again when that list changes."""
    hosts = sorted(h for h in base.ROUTES if h != base.LOCAL)
    stamp = hashlib.sha1("\n".join(hosts).encode()).hexdigest()
    stamp_file = os.path.join(LOCAL_DIR, "hosts.sha1")
    if os.path.exists(STORE) and open(stamp_file).read() == stamp:
        return
    os.makedirs(LOCAL_DIR, exist_ok=True)
    names = ",".join("DNS:" + h for h in hosts)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-keyout", KEY,
                    "-out", CERT, "-subj", "/CN=Aniverse stand-ins", "-addext", "subjectAltName=" + names,
                    "-addext", "extendedKeyUsage=serverAuth"], check=True, capture_output=True)
    if os.path.exists(STORE):
        os.remove(STORE)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "standins", "-file", CERT, "-keystore", STORE,
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD], check=True, capture_output=True)
    with open(stamp_file, "w") as f:
        f.write(stamp)


def options():
    p = str(base.PORT)
    return ["-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + p, "-Dhttps.proxyHost=127.0.0.1",
            "-Dhttps.proxyPort=" + p, "-Djavax.net.ssl.trustStore=" + STORE,
            "-Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD,
            "-Dsupabase.url=http://localhost:" + p, "-Dsupabase.anon.key=" + base.ANON_KEY]


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    tunnel = None  # the host of a CONNECT tunnel this connection carries

    def log_message(self, fmt, *args):
        pass

    def do_CONNECT(self):
        host = self.path.split(":")[0].lower()
        if host not in base.ROUTES:
            print(f"-- {host}: no stand-in, refused", flush=True)
            self.send_response(502)
            self.send_header("Content-Length", "0")
            self.end_headers()
            self.close_connection = True
            return
        self.send_response(200, "Connection established")
        self.end_headers()
        self.wfile.flush()
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(CERT, KEY)
        context.set_alpn_protocols(["http/1.1"])
        try:
            self.connection = context.wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError) as e:
            print(f"-- {host}: TLS failed: {e}", flush=True)
            self.close_connection = True
            return
        self.rfile = self.connection.makefile("rb", self.rbufsize)
        self.wfile = socketserver._SocketWriter(self.connection)
        self.tunnel = host

    def serve(self):
        target = self.path
        if self.tunnel:
            host = self.tunnel
        elif re.match(r"^https?://", target):
            split = target.split("/", 3)
            host, target = split[2], "/" + (split[3] if len(split) > 3 else "")
        else:
            host = self.headers.get("Host", base.LOCAL)
        host = host.split(":")[0].lower()
        if host in ("127.0.0.1", "::1"):
            host = base.LOCAL
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        req = base.Request(self.command, host, target, self.headers, body, self)
        reply = None
        try:
            for handler in base.ROUTES.get(host, []):
                reply = handler(req)
                if reply is not None:
                    break
            if reply is None:
                reply = base.not_found(f"no stand-in answers {self.command} {host}{req.path}") if host in base.ROUTES \
                    else base.Reply(502, f"no stand-in for {host}", "text/plain")
        except Exception:
            traceback.print_exc()
            reply = base.text(traceback.format_exc(), status=500)
        if isinstance(reply, base.TakenOver):
            self.close_connection = True
            print(f"{self.command} {host}{target[:150]} -> taken over", flush=True)
            return
        self.send(reply)
        print(f"{self.command} {host}{target[:150]} -> {reply.status}", flush=True)

    def send(self, reply):
        body, status, headers = reply.body, reply.status, dict(reply.headers)
        wanted = re.match(r"bytes=(\d*)-(\d*)$", self.headers.get("Range") or "")
        if status == 200 and wanted and body:
            start = int(wanted.group(1) or 0)
            end = min(int(wanted.group(2)) if wanted.group(2) else len(body) - 1, len(body) - 1)
            if start < len(body):
                headers["Content-Range"] = f"bytes {start}-{end}/{len(body)}"
                status, body = 206, body[start:end + 1]
        self.send_response(status)
        headers.setdefault("Accept-Ranges", "bytes")
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = do_HEAD = do_OPTIONS = serve


class Server(http.server.ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True


def running():
    with socket.socket() as s:
        return s.connect_ex(("127.0.0.1", base.PORT)) == 0


if __name__ == "__main__":
    load_standins()
    ensure_certificate()
    if "--options" in sys.argv:
        print(" ".join(options()))
    elif "--running" in sys.argv:
        sys.exit(0 if running() else 1)
    else:
        print(f"Stand-ins on 127.0.0.1:{base.PORT} for {len(base.ROUTES)} hosts", flush=True)
        Server(("127.0.0.1", base.PORT), Handler).serve_forever()
