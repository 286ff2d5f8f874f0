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
import re
import threading
import uuid
from datetime import datetime, timezone
from urllib.parse import parse_qs, urlsplit

from stub_http import StubHandler, read_body, serve

DEPOSITS = {}
LOCK = threading.Lock()


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


class Handler(StubHandler):
    server_version = "PaymentGatewayStub/1.0"
    log_tag = "payment-stub"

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
            link = "http://127.0.0.1:%d/pay/%s" % (self.server.server_port, deposit_id)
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


def main():
    serve(Handler, "PAYMENT_STUB_PORT", 8091, "Payment gateway stand-in")


if __name__ == "__main__":
    main()
