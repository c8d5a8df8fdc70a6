"""Stand-in bot (not the real trading bot): a tiny web panel.

Writes a fresh .panel_token beside itself, serves a page on 127.0.0.1:PANEL_PORT to a request
that carries ?t=<token> and refuses any other with 403; removes the token when stopped.
"""
import os
import secrets
import signal
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

import beldavik_page

HERE = os.path.dirname(os.path.abspath(__file__))
TOKEN_FILE = os.path.join(HERE, ".panel_token")
TOKEN = secrets.token_urlsafe(24)
SERVICE = os.path.basename(HERE)


class Panel(BaseHTTPRequestHandler):
    def do_GET(self):
        if parse_qs(urlparse(self.path).query).get("t") != [TOKEN]:
            self.send_error(403, "token required")
            return
        body = beldavik_page.render(SERVICE).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def stop(*_):
    if os.path.exists(TOKEN_FILE):
        os.remove(TOKEN_FILE)
    sys.exit(0)


server = ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("PANEL_PORT", "8080"))), Panel)
signal.signal(signal.SIGTERM, stop)
fd = os.open(TOKEN_FILE, os.O_WRONLY | os.O_CREAT | os.O_TRUNC, 0o600)
os.write(fd, TOKEN.encode("ascii"))
os.close(fd)
server.serve_forever()
