import base64, os, tempfile, time, unittest
from unittest import mock
import server
from server import read


class Read(unittest.TestCase):
    def test_messages(self):
        self.assertEqual(read("tel:%2B1%20555"), {"kind": "tel", "number": "+1 555"})
        self.assertEqual(read("SMSTO:+1555:a: b"), {"kind": "sms", "number": "+1555", "body": "a: b"})
        self.assertEqual(read("sms:+1555?body=a%20b")["body"], "a b")
        self.assertEqual(read("mailto:a@b.c?subject=Hi&body=x"), {"kind": "email", "to": "a@b.c", "subject": "Hi", "body": "x"})
        self.assertEqual(read("MATMSG:TO:a@b.c;SUB:Hi\\;you;;")["subject"], "Hi;you")

    def test_contacts(self):
        self.assertEqual(read("MECARD:N:Lee,Ann;TEL:1;TEL:2;EMAIL:a@b.c;ORG:A\\, B;;"), {"kind": "contact",
                         "name": "Ann Lee", "phones": ["1", "2"], "emails": ["a@b.c"], "org": "A, B", "address": ""})
        card = read("BEGIN:VCARD\r\nN:Lee;Ann\r\nTEL;TYPE=cell:1\r\nEMAIL:a@\r\n b.c\r\nADR:;;1 Main St;Town\r\nEND:VCARD")
        self.assertEqual((card["name"], card["phones"], card["emails"], card["address"]), ("Ann Lee", ["1"], ["a@b.c"], "1 Main St Town"))

    def test_events(self):
        e = read("BEGIN:VEVENT\nSUMMARY:A\\, B\nDTSTART:20270101T100000Z\nDTEND:soon\nEND:VEVENT")
        self.assertEqual(e, {"kind": "event", "summary": "A, B", "location": "", "description": "", "start": 1798797600000, "end": 0})
        with mock.patch.dict(os.environ, {"TZ": "America/New_York"}):
            time.tzset()
            e = read("BEGIN:VEVENT\nDTSTART:20270101T100000\nDTEND;VALUE=DATE:20270102\nEND:VEVENT")
        time.tzset()
        self.assertEqual((e["start"], e["end"]), (1798815600000, 1798866000000))

    def test_places_and_links(self):
        self.assertEqual(read("geo:52.1,-4.5?q=52.1,-4.5(Our%20cafe)"), {"kind": "geo", "lat": "52.1", "lon": "-4.5", "label": "Our cafe"})
        self.assertEqual(read("HTTPS://a.b/"), {"kind": "url", "url": "HTTPS://a.b/"})

    def test_wifi(self):
        self.assertEqual(read("WIFI:T:WPA;S:Home;P:pa\\;ss;;"), {"kind": "wifi", "ssid": "Home", "password": "pa;ss", "security": "WPA"})
        self.assertEqual([read("WIFI:T:%s;S:a;;" % t)["security"] for t in ("SAE", "nopass", "")], ["WPA3", "open", "open"])

    def test_bad_input(self):
        for text in ("", "hello", "geo:north", "tel", "WIFI:S:a\\"):
            self.assertIn(read(text)["kind"], ("text", "wifi"), text)


class Make(unittest.TestCase):
    def test_png_under_home(self):
        with tempfile.TemporaryDirectory() as home, mock.patch.dict(os.environ, {"HOME": home}):
            made = server.make("hi")
            with open(os.path.join(home, "qr.png"), "rb") as f:
                self.assertEqual(base64.b64decode(made["png"]), f.read())
            self.assertEqual(made["path"], f.name)
        self.assertEqual(server.make(" "), {"error": "Type some text to make a QR code."})
