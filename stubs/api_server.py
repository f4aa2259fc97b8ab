#!/usr/bin/env python3
"""Stand-in for the vendor's HTTP API server (not the real one), so that devlib's AccountBiz and
SystemBiz calls can run on this machine. It keeps accounts, tokens, uploaded files and feedback in
memory and answers {"code", "msg", "data"}, code 0 for success. Every call but login must bring the
token that login gave ("Authorization: Bearer <token>"), else code 401.

    python3 stubs/api_server.py [--port 8080] [--user demo:demo123] [--topic device/+/status ...]
                                [--version-code 1] [--version-name 1.0.0]
"""
import argparse
import email.parser
import email.policy
import json
import secrets
import struct
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

EDITABLE = ("nickName", "phone", "email")
THEME = ("appLogo", "androidLaunch1080X1920", "androidLaunch1080X2160")
passwords, profiles, tokens, files, feedback = {}, {}, {}, {}, []


def png(seed):
    """A 1x1 PNG whose colour comes from seed."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rgb = zlib.crc32(seed.encode()).to_bytes(4, "big")[:3]
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"\0" + rgb)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def send(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def reply(self, code=0, msg="ok", data=None):
        self.send(json.dumps({"code": code, "msg": msg, "data": data}).encode(), "application/json")

    def keep(self, body, field):
        """Keeps the multipart file named field; returns its id and URL, or None."""
        head = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n"
        for part in email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + body).iter_parts():
            if part.get_param("name", header="content-disposition") == field:
                file_id = secrets.token_hex(8)
                files[file_id] = (part.get_content_type(), part.get_payload(decode=True))
                return file_id, "http://%s/files/%s" % (self.headers["Host"], file_id)
        return None

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        url = urlsplit(self.path)
        path, query = url.path, parse_qs(url.query)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if path.startswith("/files/") and path[7:] in files:
            return self.send(files[path[7:]][1], files[path[7:]][0])
        if path.startswith("/theme/") and path.endswith(".png"):
            return self.send(png(path), "image/png")
        if path == "/system/passport/login":
            account = json.loads(body)
            if passwords.get(account.get("username")) != account.get("password"):
                return self.reply(1, "wrong username or password")
            token = secrets.token_hex(16)
            tokens[token] = account["username"]
            session = {"token": token, "salt": secrets.token_hex(8), "secret": secrets.token_hex(16),
                       "ts": str(int(time.time() * 1000))}
            # Logged so that a broker can be given the MQTT password: MD5(SHA-256(secret) + ts + salt).
            self.log_message("login %s salt=%s secret=%s ts=%s", account["username"], session["salt"],
                             session["secret"], session["ts"])
            return self.reply(data=session)
        token = self.headers.get("Authorization", "")[len("Bearer "):]
        if token not in tokens:
            return self.reply(401, "unauthorized")
        user = tokens[token]
        if path == "/system/passport/loginOut":
            del tokens[token]
            return self.reply()
        if path == "/system/user/profile":
            return self.reply(data=profiles[user])
        if path == "/system/user/edit":
            profiles[user].update({k: v for k, v in json.loads(body).items() if k in EDITABLE})
            return self.reply()
        if path == "/system/user/updatePwd":
            change = json.loads(body)
            if change.get("oldPassword") != passwords[user]:
                return self.reply(1, "wrong old password")
            passwords[user] = change["newPassword"]
            return self.reply()
        if path == "/system/user/avatar":
            kept = self.keep(body, "avatarfile")
            if kept is None:
                return self.reply(1, "no avatarfile")
            profiles[user]["avatar"] = kept[1]
            return self.reply()
        if path == "/system/launch/appConfig":
            return self.reply(data={"subscriptions": args.topic})
        if path == "/system/launch/appVersion":
            return self.reply(data={"versionCode": args.version_code, "versionName": args.version_name})
        if path == "/system/home/getLastTheme":
            edge = query.get("edgeNo", [""])[0]
            host = "http://%s/theme/%s/" % (self.headers["Host"], edge)
            return self.reply(data={name: host + name + ".png" for name in THEME})
        if path == "/system/app/upImg":
            kept = self.keep(body, "image")
            return self.reply(1, "no image") if kept is None else self.reply(data={"attachId": kept[0]})
        if path == "/system/app/feedback":
            feedback.append(json.loads(body))
            return self.reply()
        self.send_error(404)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--user", default="demo:demo123", help="name:password of the seeded account")
    parser.add_argument("--topic", action="append", help="an MQTT subscription, '+' for the device number")
    parser.add_argument("--version-code", type=int, default=1)
    parser.add_argument("--version-name", default="1.0.0")
    args = parser.parse_args()
    args.topic = args.topic or ["device/+/status", "device/+/event"]
    name, password = args.user.split(":", 1)
    passwords[name] = password
    profiles[name] = {"userName": name, "nickName": name, "phone": "", "email": "", "avatar": ""}
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
