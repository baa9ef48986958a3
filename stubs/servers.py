#!/usr/bin/env python3
"""Stand-in for the product's servers, for running and testing the desktop client on this machine.

One HTTPS server on 127.0.0.1:443, routed by Host, with one certificate for all hosts (made at first
start in stubs/tls/, never committed):
  panel.example        plans, checkout, subscription status, own call rooms, link status,
                       subscriptions (/api/sub/<token>), Telegram proxies, and the payment page
  t.me                 the Telegram bot: /example_bot?start=link_<device_id> links the device
  updates.example      the update manifest, built from the installer file in data/
  api.example          telemetry, kept in state/telemetry.jsonl
  vpn-service.example  the website's app-link pairing and subscriptions
Test-only controls: POST /_stub/pay/<invoice> marks an invoice paid (payment otherwise stays
unpaid); GET /_stub/state shows the state. Data comes from data/, state is kept in state/ (or
$STUB_STATE). Prints "ready" once it listens; with --watch-stdin it exits when stdin closes.
"""
import hashlib
import html
import json
import os
import re
import secrets
import ssl
import subprocess
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
TLS = os.path.join(HERE, "tls")
STATE_DIR = os.environ.get("STUB_STATE") or os.path.join(HERE, "state")
HOSTS = ["panel.example", "updates.example", "api.example", "vpn-service.example", "t.me"]
PANEL = "https://panel.example"
SITE = "https://vpn-service.example/site-preview"
lock = threading.Lock()


def make_certificate():
    """One self-signed certificate for every host, and a Java truststore holding it."""
    cert, key, store = (os.path.join(TLS, n) for n in ("cert.pem", "key.pem", "truststore.jks"))
    if all(os.path.isfile(p) for p in (cert, key, store)):
        return cert, key
    os.makedirs(TLS, exist_ok=True)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                    "-subj", "/CN=RealityVPN stand-in",
                    "-addext", "subjectAltName=" + ",".join("DNS:" + h for h in HOSTS),
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stubs", "-file", cert,
                    "-keystore", store, "-storetype", "JKS", "-storepass", "changeit"],
                   check=True, capture_output=True)
    return cert, key


def read_data(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def load_state():
    path = os.path.join(STATE_DIR, "state.json")
    if os.path.isfile(path):
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    return {"accounts": {}, "devices": {}, "invoices": {}, "pairings": {}, "site_links": []}


def save_state():
    os.makedirs(STATE_DIR, exist_ok=True)
    with open(os.path.join(STATE_DIR, "state.json"), "w", encoding="utf-8") as f:
        json.dump(state, f, ensure_ascii=False, indent=1)


state = load_state()


def installer():
    """The newest installer file in data/ with its version, size and SHA-256."""
    found = sorted((f for f in os.listdir(DATA) if re.fullmatch(r"RealityVPN-Setup-[0-9.]+\.exe", f)),
                   key=lambda f: [int(p) for p in f[17:-4].split(".")])
    name = found[-1]
    with open(os.path.join(DATA, name), "rb") as f:
        body = f.read()
    return name[17:-4], name, body


def link_device(device_id):
    """What pressing Start in the bot does: an account for the device, with its subscription token."""
    token = state["devices"].get(device_id)
    if token is None:
        token = secrets.token_urlsafe(24)
        state["accounts"][token] = {"linked_at": time.time(), "paid": None}
        state["devices"][device_id] = token
        save_state()
    return token


def status(device_id):
    token = state["devices"].get(device_id)
    if token is None:
        return {"linked": False}
    paid = state["accounts"][token]["paid"]
    if paid is None:
        return {"linked": True, "has_subscription": False, "tier": "free", "days_left": None,
                "active": False, "device_limit": 1}
    days = max(0, paid["months"] * 30 - int((time.time() - paid["at"]) // 86400))
    return {"linked": True, "has_subscription": True, "tier": paid["tier"], "days_left": days,
            "active": days > 0, "device_limit": paid["devices"]}


def checkout(body):
    plan = next((p for p in read_data("plans.json")["plans"] if p["tier"] == body.get("tier")), None)
    term = next((t for t in (plan or {}).get("terms", []) if t["code"] == body.get("term")), None)
    if plan is None or term is None:
        return 400, {"detail": "Такого тарифа или срока нет"}
    if body.get("devices") != plan["devices"]:
        return 400, {"detail": "Неверное число устройств для тарифа"}
    if body.get("invite") not in state["accounts"]:
        return 403, {"detail": "Компьютер не привязан к аккаунту"}
    invoice = secrets.token_hex(8)
    state["invoices"][invoice] = {"account": body["invite"], "tier": plan["tier"], "months": term["months"],
                                  "devices": plan["devices"], "amount": term["price"], "paid": False,
                                  "method": body.get("method"), "device_label": body.get("device_label"),
                                  "platform": body.get("platform")}
    save_state()
    return 200, {"pay_url": f"{PANEL}/pay/{invoice}", "amount": term["price"], "invoice_id": invoice}


def pay(invoice_id):
    invoice = state["invoices"].get(invoice_id)
    if invoice is None:
        return 404, {"detail": "Счёт не найден"}
    invoice["paid"] = True
    state["accounts"][invoice["account"]]["paid"] = {
        "tier": invoice["tier"], "months": invoice["months"], "devices": invoice["devices"], "at": time.time()}
    save_state()
    return 200, {"paid": True}


ROOMS = [  # recognised call links → (service, link the core connects with)
    (re.compile(r"https://telemost\.yandex\.ru/j/(\d{6,})"), "Телемост", "olcrtc://telemost/{}"),
    (re.compile(r"https://vk\.com/call/join/([A-Za-z0-9_-]{6,})"), "VK Звонки", "vk://call/{}"),
    (re.compile(r"https://meet\.jit\.si/([A-Za-z0-9_-]{3,})"), "Jitsi", "olcrtc://jitsi/{}"),
]


def own_room(body):
    for pattern, service, link in ROOMS:
        match = pattern.fullmatch(str(body.get("url", "")).strip())
        if match:
            return 200, {"link": link.format(match.group(1)), "service": service}
    return 422, {"detail": "Ссылка на звонок не распознана: нужен Телемост, VK Звонки или Jitsi"}


def pairing_start(body):
    token = body.get("sub_token")
    if token not in state["accounts"]:
        return 403, {"detail": "unknown subscription"}
    code, secret = secrets.token_urlsafe(33), secrets.token_urlsafe(33)
    state["pairings"][code] = {"token": token, "secret": secret, "confirmed": False, "until": time.time() + 180}
    save_state()
    return 200, {"code": code, "url": f"{SITE}/app-link?code={code}", "poll_secret": secret}


def pairing_poll(body):
    pairing = state["pairings"].get(body.get("code"))
    if pairing is None or pairing["secret"] != body.get("poll_secret") or pairing["until"] < time.time():
        return 404, {"detail": "expired"}
    return 200, {"linked": pairing["confirmed"]}


def pairing_confirm(code):
    pairing = state["pairings"].get(code)
    if pairing is None or pairing["until"] < time.time():
        return "Переход истёк. Создайте новый в приложении."
    pairing["confirmed"] = True
    if pairing["token"] not in state["site_links"]:
        state["site_links"].append(pairing["token"])
    save_state()
    return "Связь с приложением подтверждена."


def subscription(token):
    if token not in state["accounts"]:
        return 404, {"detail": "Подписка не найдена"}
    return 200, read_data("subscription.json")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, code, body, content_type="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else (
            json.dumps(body, ensure_ascii=False) if content_type.startswith("application/json") else body
        ).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def page(self, title, text, form=""):
        self.reply(200, f"<!doctype html><meta charset=utf-8><title>{html.escape(title)}</title>"
                        f"<h1>{html.escape(title)}</h1><p>{html.escape(text)}</p>{form}", "text/html; charset=utf-8")

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.headers.get("Content-Type", "").startswith("application/x-www-form-urlencoded"):
            return {k: v[0] for k, v in parse_qs(raw.decode()).items()}
        return json.loads(raw or b"{}")

    def route(self, method):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlparse(self.path)
        path, query = url.path, parse_qs(url.query)
        body = self.body() if method == "POST" else {}
        with lock:
            return self.dispatch(method, host, path, query, body)

    def dispatch(self, method, host, path, query, body):
        m = re.fullmatch
        if path == "/_stub/state":
            return self.reply(200, state)
        if method == "POST" and m(r"/_stub/pay/(\w+)", path):
            return self.reply(*pay(path.rsplit("/", 1)[1]))
        if host in ("panel.example", "vpn-service.example") and m(r"/api/sub/([\w-]+)", path):
            return self.reply(*subscription(path.rsplit("/", 1)[1]))
        if host == "panel.example":
            if path == "/api/v1/mobile/plans":
                return self.reply(200, read_data("plans.json"))
            if path == "/api/v1/mobile/tg-proxies":
                return self.reply(200, read_data("tg-proxies.json"))
            if method == "POST" and path == "/api/v1/mobile/checkout":
                return self.reply(*checkout(body))
            if method == "POST" and path == "/api/v1/mobile/own-room":
                return self.reply(*own_room(body))
            if m(r"/api/v1/mobile/status/[\w-]+", path):
                return self.reply(200, status(path.rsplit("/", 1)[1]))
            if m(r"/api/v1/mobile/link-status/[\w-]+", path):
                token = state["devices"].get(path.rsplit("/", 1)[1])
                return self.reply(200, {"linked": True, "sub_token": token} if token else {"linked": False})
            if m(r"/pay/\w+", path) and path[5:] in state["invoices"]:
                invoice = state["invoices"][path[5:]]
                return self.page(f"Счёт {path[5:]}", f"{invoice['amount']} ₽ через СБП — "
                                 + ("оплачен" if invoice["paid"] else "не оплачен (платёжная система здесь не подключена)"))
        if host == "t.me" and path == "/example_bot":
            start = query.get("start", [""])[0]
            if start.startswith("link_") and len(start) > 5:
                link_device(start[5:])
                return self.page("RealityVPN бот", "Компьютер привязан. Вернитесь в приложение.")
        if host == "updates.example":
            version, name, data = installer()
            if path == "/app/win-update.json":
                with open(os.path.join(DATA, "update-notes.txt"), encoding="utf-8") as f:
                    notes = f.read().strip()
                return self.reply(200, {"version": version, "url": f"https://updates.example/app/{name}",
                                        "notes": notes, "sha256": hashlib.sha256(data).hexdigest(), "size": len(data)})
            if path == f"/app/{name}":
                return self.reply(200, data, "application/octet-stream")
        if host == "api.example" and method == "POST" and path == "/api/v1/mobile/telemetry":
            os.makedirs(STATE_DIR, exist_ok=True)
            with open(os.path.join(STATE_DIR, "telemetry.jsonl"), "a", encoding="utf-8") as f:
                f.write(json.dumps(body, ensure_ascii=False) + "\n")
            return self.reply(200, {"ok": True})
        if host == "vpn-service.example":
            if method == "POST" and path == "/site-preview/api/app-link/start":
                return self.reply(*pairing_start(body))
            if method == "POST" and path == "/site-preview/api/app-link/status":
                return self.reply(200, {"linked": body.get("sub_token") in state["site_links"]})
            if method == "POST" and path == "/site-preview/api/app-link/poll":
                return self.reply(*pairing_poll(body))
            if path == "/site-preview/app-link":
                code = html.escape(query.get("code", [""])[0])
                return self.page("Привязка приложения", "Подтвердите связь личного кабинета с приложением.",
                                 f"<form method=post action='/site-preview/app-link/confirm'>"
                                 f"<input type=hidden name=code value='{code}'><button>Подтвердить</button></form>")
            if method == "POST" and path == "/site-preview/app-link/confirm":
                return self.page("Привязка приложения", pairing_confirm(body.get("code", "")))
        return self.reply(404, {"detail": "Не найдено"})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        # Pings of the stand-in locations connect and close without TLS: not worth a traceback.
        if not isinstance(sys.exc_info()[1], (ssl.SSLError, ConnectionError)):
            super().handle_error(request, client_address)


def main():
    cert, key = make_certificate()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = Server(("127.0.0.1", 443), Handler)
    # The handshake runs in the request's thread, so a silent client cannot hold up the others.
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    if "--watch-stdin" in sys.argv:
        threading.Thread(target=lambda: (sys.stdin.read(), os._exit(0)), daemon=True).start()
    print("ready", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
