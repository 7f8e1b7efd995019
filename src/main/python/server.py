"""Serves the page beside this file on 127.0.0.1 for MainActivity's WebView."""
import threading
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from functools import partial
import os

httpd = None

def start():
    global httpd
    httpd = ThreadingHTTPServer(("127.0.0.1", 0), partial(SimpleHTTPRequestHandler, directory=os.path.dirname(__file__)))
    threading.Thread(target=httpd.serve_forever, daemon=True).start()
    return "http://127.0.0.1:%d/" % httpd.server_port

def stop():
    httpd.shutdown()
    httpd.server_close()
