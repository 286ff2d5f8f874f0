"""Shared HTTP plumbing of the stand-ins in stubs/ (payment_gateway.py, whatsapp_api.py).

Each stand-in runs as `python3 stubs/<name>.py [port]`, which puts this folder on sys.path, and
keeps here what they all need: reading a request body, answering JSON and serving on 127.0.0.1.
Python 3 standard library only.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def read_body(handler):
    """Request body, whether sent with Content-Length or chunked."""
    if "chunked" in (handler.headers.get("Transfer-Encoding") or "").lower():
        data = b""
        while True:
            size = int(handler.rfile.readline().split(b";")[0].strip() or b"0", 16)
            if size == 0:
                while handler.rfile.readline() not in (b"\r\n", b"\n", b""):
                    pass
                return data
            data += handler.rfile.read(size)
            handler.rfile.readline()
    length = int(handler.headers.get("Content-Length") or 0)
    return handler.rfile.read(length) if length else b""


class StubHandler(BaseHTTPRequestHandler):
    """Answers JSON (or a text payload with its content type) and logs each request to stderr under log_tag."""
    log_tag = "stub"

    def _send(self, status, payload, content_type="application/json"):
        data = payload.encode("utf-8") if isinstance(payload, str) else json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("[" + self.log_tag + "] " + (fmt % args) + "\n")


def serve(handler, port_variable, default_port, name):
    """Serves handler on 127.0.0.1 at the port given as first argument, else $port_variable, else default_port."""
    port = int(sys.argv[1]) if len(sys.argv) > 1 else int(os.environ.get(port_variable, str(default_port)))
    server = ThreadingHTTPServer(("127.0.0.1", port), handler)
    print("%s on http://127.0.0.1:%d" % (name, port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
