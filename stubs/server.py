#!/usr/bin/env python3
"""Stand-in for the app's data server (the real one can't be had here).

Serves, on 127.0.0.1 only:
  GET /info          {"error_code":0,"data":{"package_url":...,"package_created_at":<mtime of the SQL>}}
                     ({"error_code":N} when started with --error-code N)
  GET /package       the SQLite database built from stubs/sample_database.sql
  GET /media/<name>  a file of stubs/media
Anything else is 404. Python 3 standard library only.

Usage: python3 stubs/server.py [--port 8941] [--error-code N]
"""
import argparse
import json
import os
import shutil
import signal
import sqlite3
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
SQL_FILE = os.path.join(HERE, "sample_database.sql")
MEDIA_DIR = os.path.join(HERE, "media")
PACKAGE_FILE = os.path.join(tempfile.mkdtemp(prefix="stand-in-server-"), "package.sqlite")
build_lock = threading.Lock()


def package_created_at():
    return int(os.path.getmtime(SQL_FILE))


def build_package():
    """Builds the SQLite file from the SQL text unless it is already newer than the SQL file."""
    with build_lock:
        if os.path.exists(PACKAGE_FILE) and os.path.getmtime(PACKAGE_FILE) >= os.path.getmtime(SQL_FILE):
            return PACKAGE_FILE
        partial = PACKAGE_FILE + ".part"
        if os.path.exists(partial):
            os.remove(partial)
        with open(SQL_FILE, encoding="utf-8") as sql:
            connection = sqlite3.connect(partial)
            connection.executescript(sql.read())
            connection.commit()
            connection.close()
        os.replace(partial, PACKAGE_FILE)
        return PACKAGE_FILE


class Handler(BaseHTTPRequestHandler):
    error_code = 0

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/info":
            if self.error_code:
                answer = {"error_code": self.error_code}
            else:
                host, port = self.server.server_address[:2]
                answer = {"error_code": 0, "data": {
                    "package_url": "http://%s:%d/package" % (host, port),
                    "package_created_at": package_created_at()}}
            self.send(200, "application/json", json.dumps(answer).encode("utf-8"))
        elif path == "/package":
            with open(build_package(), "rb") as package:
                self.send(200, "application/octet-stream", package.read())
        elif path.startswith("/media/") and os.path.isfile(os.path.join(MEDIA_DIR, os.path.basename(path))):
            name = os.path.basename(path)
            content_type = "image/png" if name.endswith(".png") else "application/octet-stream"
            with open(os.path.join(MEDIA_DIR, name), "rb") as media:
                self.send(200, content_type, media.read())
        else:
            self.send(404, "text/plain", b"not found\n")

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        sys.stderr.write("stand-in server: %s\n" % (format % args))


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's data server.")
    parser.add_argument("--port", type=int, default=8941)
    parser.add_argument("--error-code", type=int, default=0, help="answer /info with this error_code")
    options = parser.parse_args()
    Handler.error_code = options.error_code
    signal.signal(signal.SIGTERM, lambda *unused: sys.exit(0))
    build_package()
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    sys.stderr.write("stand-in server: listening on http://127.0.0.1:%d\n" % options.port)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        shutil.rmtree(os.path.dirname(PACKAGE_FILE), ignore_errors=True)


if __name__ == "__main__":
    main()
