#!/usr/bin/env python3
"""Stand-in for the WhatsApp Cloud API (Meta Graph API, messages endpoint).

Stands for: POST {messaging.whatsapp.base-url}/{phone-number-id}/messages, which
messaging/core/impl/WhatsAppTemplateService.java calls with a bearer token and a template
message. Point the program at it with messaging.whatsapp.base-url=http://127.0.0.1:8092/v18.0.

It checks the request as the API would (bearer token, messaging_product "whatsapp", type
"template", a recipient and a template name; error JSON with HTTP 400/401 otherwise), keeps
every accepted message and answers with the API's JSON:
    {"messaging_product": "whatsapp", "contacts": [{"input": to, "wa_id": digits}],
     "messages": [{"id": "wamid...", "message_status": "accepted"}]}

For tests:
    GET    /_received   every accepted message, oldest first: [{"id", "phone_number_id", "to",
                        "template", "body"}] (body is the JSON the program posted)
    DELETE /_received   forget them
Port: first argument, else $WHATSAPP_STUB_PORT, else 8092. Python 3 standard library only.
"""
import json
import re
import threading
import uuid

from stub_http import StubHandler, read_body, serve

RECEIVED = []
LOCK = threading.Lock()
MESSAGES_PATH = re.compile(r"^(?:/v\d+(?:\.\d+)?)?/([^/]+)/messages/?$")


def graph_error(message, code=100, kind="OAuthException"):
    return {"error": {"message": message, "type": kind, "code": code, "fbtrace_id": uuid.uuid4().hex[:20]}}


class Handler(StubHandler):
    server_version = "WhatsAppCloudApiStub/1.0"
    log_tag = "whatsapp-stub"

    def do_GET(self):
        if self.path.split("?")[0] == "/_received":
            with LOCK:
                self._send(200, list(RECEIVED))
        else:
            self._send(404, graph_error("Unknown path: " + self.path, 803))

    def do_DELETE(self):
        if self.path.split("?")[0] == "/_received":
            with LOCK:
                RECEIVED.clear()
            self._send(200, {"cleared": True})
        else:
            self._send(404, graph_error("Unknown path: " + self.path, 803))

    def do_POST(self):
        match = MESSAGES_PATH.match(self.path.split("?")[0])
        if not match:
            self._send(404, graph_error("Unknown path: " + self.path, 803))
            return
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or not auth[7:].strip():
            self._send(401, graph_error("An access token is required to request this resource.", 190))
            return
        try:
            body = json.loads(read_body(self) or b"{}")
        except (ValueError, json.JSONDecodeError):
            self._send(400, graph_error("Invalid JSON body"))
            return
        if not isinstance(body, dict):
            self._send(400, graph_error("Invalid JSON body"))
            return
        template = body.get("template") if isinstance(body.get("template"), dict) else {}
        if body.get("messaging_product") != "whatsapp":
            self._send(400, graph_error("(#100) The parameter messaging_product is required."))
            return
        if body.get("type") != "template" or not template.get("name"):
            self._send(400, graph_error("(#100) Param template['name'] is required."))
            return
        to = str(body.get("to") or "")
        if not re.sub(r"\D", "", to):
            self._send(400, graph_error("(#100) Param to is required."))
            return
        message_id = "wamid." + uuid.uuid4().hex
        with LOCK:
            RECEIVED.append({
                "id": message_id,
                "phone_number_id": match.group(1),
                "to": to,
                "template": template.get("name"),
                "body": body,
            })
        self._send(200, {
            "messaging_product": "whatsapp",
            "contacts": [{"input": to, "wa_id": re.sub(r"\D", "", to)}],
            "messages": [{"id": message_id, "message_status": "accepted"}],
        })


def main():
    serve(Handler, "WHATSAPP_STUB_PORT", 8092, "WhatsApp Cloud API stand-in")


if __name__ == "__main__":
    main()
