#!/usr/bin/env python3
"""Stand-in for the two update servers (the GitHub releases API and updates.example): serves on
127.0.0.1:<port> (default 8765) a releases list, latest.json and one .apk file whose sha256 it
computes. URLs it hands out keep the names the app checks (https://updates.example/...); the app's
setting mineapp.update.host sends them here. --bad-sha serves a wrong sha256.
Usage: python3 stubs/update/server.py [port] [--bad-sha]"""
import hashlib, io, json, sys, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VERSION = "9.9.0"
buf = io.BytesIO()
with zipfile.ZipFile(buf, "w") as z:
    z.writestr("AndroidManifest.xml", "stand-in apk " + VERSION)
    z.writestr("classes.dex", bytes(range(256)) * 400)
APK = buf.getvalue()
SHA = hashlib.sha256(APK).hexdigest()
if "--bad-sha" in sys.argv:
    SHA = "0" * 64
NAME = "MineApp-%s-multi.apk" % VERSION


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        p = self.path.split("?")[0]
        if p == "/latest.json":
            body = json.dumps({"version": VERSION, "page": "https://updates.example/", "multi": {
                "version": VERSION, "apk": "https://updates.example/" + NAME, "size": len(APK), "sha256": SHA}}).encode()
        elif p == "/repos/example-dev/MineApp/releases":
            body = json.dumps([{"tag_name": "v" + VERSION, "draft": False, "name": "MineApp " + VERSION,
                                "html_url": "https://updates.example/", "assets": [{"name": NAME, "size": len(APK),
                                "browser_download_url": "https://updates.example/" + NAME}]}]).encode()
        elif p == "/" + NAME:
            body = APK
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *a):
        pass


if __name__ == "__main__":
    port = next((int(a) for a in sys.argv[1:] if a.isdigit()), 8765)
    print("update stand-in on", port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
