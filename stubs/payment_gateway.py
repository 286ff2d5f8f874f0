#!/usr/bin/env python3
"""Stand-in for the payment gateway (and the mobile-money deposits behind it).

Stands for the server at suiite.pay.api.base.url that payment/PaymentService.java calls:
    POST /api/transactions/payment-link       body: PaymentLinkRequest JSON
        -> {"transactionId": <uuid>, "url": "http://127.0.0.1:<port>/pay/<uuid>", ...}
    GET  /api/deposits/?depositId=<id>
        -> {"status": "FOUND", "data": {"depositId": id, "status": "ACCEPTED", ...}}
           or {"status": "NOT_FOUND"} for an id it never made.
Every call must carry the X-API-Key and Application-Id headers (401 otherwise), as the
program's PaymentService sends them.

A new deposit stays unpaid ("ACCEPTED", which the program reads as PENDING). Nothing pays it
except a test's own call:
    POST /_test/deposits/<id>/paid     -> deposit status COMPLETED
    POST /_test/deposits/<id>/failed   -> deposit status FAILED
    GET  /_test/deposits               -> every deposit made, with the link request it came from
GET /pay/<id> answers a plain page standing for the payment page (it does not pay).
Port: first argument, else $PAYMENT_STUB_PORT, else 8091. Python 3 standard library only.
"""
import json
import os
import re
import sys
import threading
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DEPOSITS = {}
LOCK = threading.Lock()
PORT = 8091


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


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


class Handler(BaseHTTPRequestHandler):
    server_version = "PaymentGatewayStub/1.0"

    def _send(self, status, payload, content_type="application/json"):
        data = payload.encode("utf-8") if isinstance(payload, str) else json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def _authorized(self):
        if self.headers.get("X-API-Key") and self.headers.get("Application-Id"):
            return True
        self._send(401, {"message": "Missing API credentials"})
        return False

    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path
        if path.rstrip("/") == "/api/deposits":
            if not self._authorized():
                return
            deposit_id = (parse_qs(url.query).get("depositId") or [""])[0]
            with LOCK:
                deposit = DEPOSITS.get(deposit_id)
                if deposit is None:
                    self._send(200, {"status": "NOT_FOUND"})
                else:
                    self._send(200, {"status": "FOUND", "data": deposit["data"]})
            return
        if path == "/_test/deposits":
            with LOCK:
                self._send(200, list(DEPOSITS.values()))
            return
        match = re.match(r"^/pay/([^/]+)$", path)
        if match:
            with LOCK:
                known = match.group(1) in DEPOSITS
            if known:
                self._send(200, "<html><body>Payment page stand-in for %s</body></html>" % match.group(1),
                           "text/html; charset=utf-8")
            else:
                self._send(404, {"message": "Unknown payment link"})
            return
        self._send(404, {"message": "Unknown path: " + path})

    def do_POST(self):
        path = urlsplit(self.path).path
        if path == "/api/transactions/payment-link":
            if not self._authorized():
                return
            try:
                body = json.loads(read_body(self) or b"{}")
            except (ValueError, json.JSONDecodeError):
                self._send(400, {"message": "Invalid JSON body"})
                return
            if not isinstance(body, dict) or body.get("amount") is None or not body.get("currency"):
                self._send(400, {"message": "amount and currency are required"})
                return
            deposit_id = str(uuid.uuid4())
            link = "http://127.0.0.1:%d/pay/%s" % (PORT, deposit_id)
            with LOCK:
                DEPOSITS[deposit_id] = {
                    "request": body,
                    "url": link,
                    "data": {
                        "depositId": deposit_id,
                        "status": "ACCEPTED",
                        "amount": str(body.get("amount")),
                        "currency": body.get("currency"),
                        "country": body.get("countryCode"),
                        "created": now(),
                    },
                }
            self._send(200, {"transactionId": deposit_id, "url": link, "orderId": body.get("orderId")})
            return
        match = re.match(r"^/_test/deposits/([^/]+)/(paid|failed)$", path)
        if match:
            with LOCK:
                deposit = DEPOSITS.get(match.group(1))
                if deposit is None:
                    self._send(404, {"message": "Unknown deposit"})
                    return
                deposit["data"]["status"] = "COMPLETED" if match.group(2) == "paid" else "FAILED"
                self._send(200, deposit["data"])
            return
        self._send(404, {"message": "Unknown path: " + path})

    def log_message(self, fmt, *args):
        sys.stderr.write("[payment-stub] " + (fmt % args) + "\n")


def main():
    global PORT
    PORT = int(sys.argv[1]) if len(sys.argv) > 1 else int(os.environ.get("PAYMENT_STUB_PORT", "8091"))
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("Payment gateway stand-in on http://127.0.0.1:%d" % PORT, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
