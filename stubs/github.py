"""Stand-in for the update check on GitHub: api.github.com's releases of the app's repositories (the list,
newest first, paged; and the latest, the newest that is not a pre-release), and on github.com the APK
download a release's asset names (a small placeholder archive; releases/latest/download/<file> leads to
the latest release's file). Other github.com paths are left to mappings.py.

The releases are in stubs/data/releases.json; the newest is newer than the app's own version (1.5.3)."""
import io
import re
import zipfile

import base

DATA = base.load("releases.json")
REPOS = {k.lower(): (k, v) for k, v in DATA["repos"].items()}


def releases(repo):
    """The releases of a repository, newest first, with their assets as the API gives them."""
    name, project = REPOS[repo.lower()]
    out = []
    for r in sorted(DATA["projects"][project], key=lambda r: r["published_at"], reverse=True):
        url = f"https://github.com/{name}/releases/download/{r['tag_name']}/{r['asset']}"
        out.append({"id": r["id"], "tag_name": r["tag_name"], "name": r["name"], "body": r["body"], "draft": False,
                    "prerelease": r["prerelease"], "created_at": r["published_at"], "published_at": r["published_at"],
                    "html_url": f"https://github.com/{name}/releases/tag/{r['tag_name']}",
                    "assets": [{"id": r["id"] * 10, "name": r["asset"], "content_type": "application/vnd.android.package-archive",
                                "size": len(apk(r["tag_name"])), "download_count": 0, "browser_download_url": url}]})
    return out


def apk(tag):
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w") as z:
        z.writestr(zipfile.ZipInfo("README.txt", (2026, 1, 1, 0, 0, 0)), f"Placeholder APK of the stand-in, release {tag}.\n")
    return buffer.getvalue()


def not_found():
    return base.json({"message": "Not Found", "documentation_url": "https://docs.github.com/rest", "status": "404"}, 404)


def api(req):
    m = re.fullmatch(r"/repos/([\w.-]+/[\w.-]+)/releases(/latest)?", req.path)
    if not m or req.method != "GET":
        return None
    if m.group(1).lower() not in REPOS:
        return not_found()
    items = releases(m.group(1))
    if m.group(2):
        latest = next((r for r in items if not r["prerelease"]), None)
        return base.json(latest) if latest else not_found()
    per_page, page = min(100, int(req.query.get("per_page") or 30)), max(1, int(req.query.get("page") or 1))
    return base.json(items[(page - 1) * per_page:page * per_page])


def download(req):
    m = re.fullmatch(r"/([\w.-]+/[\w.-]+)/releases/(?:download/([^/]+)|latest/download)/([^/]+)", req.path)
    if not m or m.group(1).lower() not in REPOS:
        return None
    items = releases(m.group(1))
    wanted = m.group(2) or next((r["tag_name"] for r in items if not r["prerelease"]), None)
    release = next((r for r in items if r["tag_name"] == wanted), None)
    asset = release and next((a for a in release["assets"] if a["name"] == m.group(3)), None)
    if asset is None:
        return base.text("Not Found", status=404)
    if not m.group(2):
        return base.redirect(asset["browser_download_url"])
    return base.Reply(200, apk(wanted), "application/vnd.android.package-archive",
                      {"Content-Disposition": f"attachment; filename={asset['name']}"})


base.route("api.github.com", api)
base.route("github.com", download)
