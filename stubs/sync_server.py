#!/usr/bin/env python3
"""Sync server replacement: a small stand-in for the app's real sync server, which can't be had here.

It keeps the whole database in memory, seeded from seed.json beside it, and serves what the app
calls (see AppConfig): the database at /api/sync/main (GET answers it as a SyncResponse, POST takes
a new one), the update's version at /api/app/version (from version.json), the update's download at
that file's downloadUrl (the bytes of --apk, if given), and /api/tracking/patch, which merges a
bus's position, path and timestamp into that bus's entry of trackingBuses.

    python3 stubs/sync_server.py --port 8765

It listens on 127.0.0.1 and prints "listening on http://127.0.0.1:PORT" once ready (--port 0
picks a free port).
"""
import argparse
import datetime
import json
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def now():
    return datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


class Store:
    def __init__(self, seed, version, apk):
        with open(seed, encoding="utf-8") as f:
            self.db = json.load(f)
        self.version, self.apk = version, apk
        self.updated_at = now()
        self.lock = threading.Lock()

    def read_version(self):
        with open(self.version, encoding="utf-8") as f:
            return json.load(f)


def handler(store):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, status, body, content_type="application/json"):
            data = body if isinstance(body, bytes) else json.dumps(body).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def read_json(self):
            length = int(self.headers.get("Content-Length") or 0)
            return json.loads(self.rfile.read(length).decode("utf-8"))

        def do_GET(self):
            path = self.path.split("?")[0]
            if path == "/api/sync/main":
                with store.lock:
                    self.reply(200, {"found": True, "db": store.db, "updatedAt": store.updated_at})
            elif path == "/api/app/version":
                self.reply(200, store.read_version())
            elif path == store.read_version().get("downloadUrl") and store.apk:
                with open(store.apk, "rb") as f:
                    self.reply(200, f.read(), "application/vnd.android.package-archive")
            else:
                self.reply(404, {"error": "not found: " + path})

        def do_POST(self):
            path = self.path.split("?")[0]
            try:
                body = self.read_json()
            except ValueError:
                return self.reply(400, {"error": "body is not JSON"})
            if path == "/api/sync/main":
                if not isinstance(body, dict):
                    return self.reply(400, {"error": "the database must be an object"})
                with store.lock:
                    store.db, store.updated_at = body, now()
                    self.reply(200, {"ok": True, "updatedAt": store.updated_at})
            elif path == "/api/tracking/patch":
                with store.lock:
                    entry = store.db.get("trackingBuses", {}).get(body.get("busId"))
                    if entry is None:
                        return self.reply(404, {"error": "no tracking entry for bus %s" % body.get("busId")})
                    entry.update({k: body[k] for k in ("location", "path", "timestamp") if k in body})
                    store.updated_at = now()
                    self.reply(200, {"ok": True, "entry": entry})
            else:
                self.reply(404, {"error": "not found: " + path})

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=int(os.environ.get("SYNC_PORT", "8765")))
    parser.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    parser.add_argument("--version", default=os.path.join(HERE, "version.json"))
    parser.add_argument("--apk", default=None, help="file served at the version's downloadUrl")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler(Store(args.seed, args.version, args.apk)))
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
