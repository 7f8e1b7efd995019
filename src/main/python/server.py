"""The page beside this file for MainActivity's WebView, with /read and /make."""
import base64, calendar, json, os, re, threading, time
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from functools import partial
from urllib.parse import parse_qs, unquote, urlsplit
import segno

httpd = None

def fields(body):
    """MECARD, MATMSG and WIFI KEY:value; pairs, with \\ escapes."""
    pairs, key, value, i = [], None, "", 0
    while i < len(body):
        c = body[i]
        if c == "\\" and i + 1 < len(body):
            i += 1
            value += body[i]
        elif c == ":" and key is None:
            key, value = value.upper(), ""
        elif c == ";":
            if key:
                pairs.append((key, value))
            key, value = None, ""
        else:
            value += c
        i += 1
    if key:
        pairs.append((key, value))
    return pairs

def lines(text):
    """vCard and iCalendar NAME;PARAMS:value lines, unfolded."""
    pairs = []
    for line in re.sub(r"\r?\n[ \t]", "", text).splitlines():
        name, _, value = line.partition(":")
        value = re.sub(r"\\([,;\\])", r"\1", value).replace("\\n", "\n").replace("\\N", "\n")
        pairs.append((name.split(";")[0].upper(), value))
    return pairs

def all_of(pairs, key):
    return [v for k, v in pairs if k == key and v]

def one(pairs, key):
    return (all_of(pairs, key) or [""])[0]

def parts(value):
    return " ".join(p for p in value.split(";") if p)

def ms(value):
    """An iCalendar time in ms since the epoch: Z is UTC, else local; 0 if bad."""
    m = re.fullmatch(r"(\d{4})(\d\d)(\d\d)(?:T(\d\d)(\d\d)(\d\d)?(Z?))?", value.strip())
    if not m:
        return 0
    t = tuple(int(g or 0) for g in m.groups()[:6]) + (0, 0, -1)
    return int(calendar.timegm(t) if m.group(7) else time.mktime(t)) * 1000

def read(text):
    """A scanned code's kind and the fields the bridge takes."""
    low = text.lower()
    if low.startswith(("http://", "https://")):
        return {"kind": "url", "url": text}
    if low.startswith("tel:"):
        return {"kind": "tel", "number": unquote(text[4:])}
    if low.startswith("smsto:"):
        number, _, body = text[6:].partition(":")
        return {"kind": "sms", "number": number, "body": body}
    if low.startswith("sms:"):
        u = urlsplit(text)
        return {"kind": "sms", "number": unquote(u.path), "body": parse_qs(u.query).get("body", [""])[0]}
    if low.startswith("mailto:"):
        u = urlsplit(text)
        q = parse_qs(u.query)
        return {"kind": "email", "to": unquote(u.path), "subject": q.get("subject", [""])[0],
                "body": q.get("body", [""])[0]}
    if low.startswith("matmsg:"):
        f = fields(text[7:])
        return {"kind": "email", "to": one(f, "TO"), "subject": one(f, "SUB"), "body": one(f, "BODY")}
    if low.startswith("mecard:"):
        f = fields(text[7:])
        last, _, first = one(f, "N").partition(",")
        return {"kind": "contact", "name": (first + " " + last).strip(), "phones": all_of(f, "TEL"),
                "emails": all_of(f, "EMAIL"), "org": one(f, "ORG"), "address": one(f, "ADR")}
    if low.startswith("begin:vcard"):
        f = lines(text)
        n = one(f, "N").split(";")
        return {"kind": "contact", "name": one(f, "FN") or " ".join(n[1:2] + n[:1]).strip(),
                "phones": all_of(f, "TEL"), "emails": all_of(f, "EMAIL"), "org": parts(one(f, "ORG")),
                "address": parts(one(f, "ADR"))}
    if "begin:vevent" in low:
        f = lines(text)
        return {"kind": "event", "summary": one(f, "SUMMARY"), "location": one(f, "LOCATION"),
                "description": one(f, "DESCRIPTION"), "start": ms(one(f, "DTSTART")), "end": ms(one(f, "DTEND"))}
    m = re.fullmatch(r"geo:(-?[\d.]+),(-?[\d.]+)[^?]*(?:\?q=(.*))?", text, re.I | re.S)
    if m:
        q = unquote(m.group(3) or "")
        return {"kind": "geo", "lat": m.group(1), "lon": m.group(2), "label": re.sub(r"^.*\((.*)\)$", r"\1", q)}
    if low.startswith("wifi:"):
        f = fields(text[5:])
        security = one(f, "T") or "nopass"
        return {"kind": "wifi", "ssid": one(f, "S"), "password": one(f, "P"),
                "security": {"SAE": "WPA3", "NOPASS": "open"}.get(security.upper(), security)}
    return {"kind": "text"}

def make(text):
    """A QR code of text as a PNG in HOME, the app's files dir."""
    if not text.strip():
        return {"error": "Type some text to make a QR code."}
    path = os.path.join(os.path.expanduser("~"), "qr.png")
    segno.make(text).save(path, scale=8)
    with open(path, "rb") as f:
        return {"path": path, "png": base64.b64encode(f.read()).decode()}

class Handler(SimpleHTTPRequestHandler):
    def do_GET(self):
        u = urlsplit(self.path)
        if u.path not in ("/read", "/make"):
            return super().do_GET()
        text = parse_qs(u.query, keep_blank_values=True).get("t", [""])[0]
        body = json.dumps((read if u.path == "/read" else make)(text)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass

def start():
    global httpd
    httpd = ThreadingHTTPServer(("127.0.0.1", 0), partial(Handler, directory=os.path.dirname(__file__)))
    threading.Thread(target=httpd.serve_forever, daemon=True).start()
    return "http://127.0.0.1:%d/" % httpd.server_port

def stop():
    httpd.shutdown()
    httpd.server_close()
