#!/bin/sh
# Stops the stub publishing server started by stubs/server/start.sh (it exits on GET /stub/stop).
python3 -c 'import urllib.request as u
try: u.build_opener(u.ProxyHandler({})).open("http://127.0.0.1/stub/stop", timeout=2).read()
except Exception: pass'
