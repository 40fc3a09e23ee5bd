#!/usr/bin/env python3
"""Graph API stand-in: a small local replacement for Facebook's Graph API, which can't be reached
here. It serves what Follow Meme asks Facebook for, from a data folder:

  <page>.json  the page's posts, a JSON list in Graph's shape (id, message, created_time,
               picture, link, name, description, source, object_id)
  <id>.png     the picture of a page or an object
  me.json      the signed-in user: {"id": ..., "first_name": ..., "likes": [{"name": ..., "id": ...}]}
  any file     served as it is

In a JSON file "{base}" stands for this server's address, http://127.0.0.1:PORT, and
"%7Bbase%7D" for that address URL-encoded.

  GET /{page}/posts?until=&since=&limit=  the page's posts in that range, newest first, with paging
  GET /{id}/picture                       redirects to /{id}.png
  GET /safe_image.php?url=...             redirects to the url parameter
  GET /v2.2/me, GET /v2.2/me/likes        the user's first name; the user's liked pages

Usage: python3 stubs/graph/graph_stub.py PORT DATA_FOLDER
"""
import json
import mimetypes
import os
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlencode, urlparse

PORT = int(sys.argv[1])
DATA = sys.argv[2]
BASE = "http://127.0.0.1:%d" % PORT


def load(name):
    path = os.path.join(DATA, os.path.basename(name))
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        return json.loads(f.read().replace("{base}", BASE).replace("%7Bbase%7D", quote(BASE, safe="")))


def created(post):
    return datetime.strptime(post["created_time"], "%Y-%m-%dT%H:%M:%S%z").timestamp()


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split("/") if p]
        if parts[:1] == ["v2.2"]:
            parts = parts[1:]
        if parts[:1] == ["me"]:
            self.me(parts[1:])
        elif len(parts) == 2 and parts[1] == "posts":
            self.posts(parts[0], query)
        elif len(parts) == 2 and parts[1] == "picture":
            self.redirect("%s/%s.png" % (BASE, parts[0]), os.path.join(DATA, parts[0] + ".png"))
        elif parts == ["safe_image.php"]:
            self.redirect(query.get("url", ""), None)
        elif len(parts) == 1 and os.path.isfile(os.path.join(DATA, parts[0])):
            with open(os.path.join(DATA, parts[0]), "rb") as f:
                self.send(200, f.read(), mimetypes.guess_type(parts[0])[0] or "application/octet-stream")
        else:
            self.error(404, "Unknown path components: " + url.path)

    def me(self, rest):
        user = load("me.json")
        if user is None:
            self.error(400, "An active access token must be used to query information about the current user.")
        elif rest == ["likes"]:
            self.json({"data": user.get("likes", [])})
        else:
            self.json({"id": user.get("id", "0"), "first_name": user.get("first_name", "")})

    def posts(self, page, query):
        posts = load(page + ".json")
        if posts is None:
            self.error(404, "(#803) Some of the aliases you requested do not exist: " + page)
            return
        until = float(query.get("until", "inf"))
        since = float(query.get("since", "-inf"))
        limit = int(query.get("limit", "25"))
        posts = sorted((p for p in posts if since <= created(p) <= until), key=created, reverse=True)
        result = {"data": posts[:limit]}
        if len(posts) > limit:
            next_query = dict(query, until=int(created(posts[limit - 1])) - 1)
            result["paging"] = {"next": "%s/%s/posts?%s" % (BASE, page, urlencode(next_query))}
        self.json(result)

    def redirect(self, location, must_exist):
        if must_exist is not None and not os.path.isfile(must_exist):
            self.error(404, "No picture: " + self.path)
            return
        self.send_response(302)
        self.send_header("Location", location)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def json(self, value, status=200):
        self.send(status, json.dumps(value).encode("utf-8"), "application/json")

    def error(self, status, message):
        self.json({"error": {"message": message, "type": "OAuthException", "code": 803}}, status)

    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
