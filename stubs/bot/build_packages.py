#!/usr/bin/env python3
"""Builds the app's bot packages from the stand-in bot in this folder (not the real bots).

Writes src/main/assets/packages/<id>-<version>.tgz (not .gz, which aapt would unpack), each holding the bot (deploy/, panel.py,
deploy/bot.conf with its service and port) and its one wheel, and the manifest beside them
(id folder service port file sha256 bytes version a line). The archives are byte-for-byte
repeatable, so the manifest only changes when the bot does. Usage: build_packages.py
"""
import base64
import gzip
import hashlib
import io
import os
import tarfile
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "../../src/main/assets/packages")
VERSION = "1.0"
# id, folder, service, port: the services Ui.botTitle names.
BOTS = [
    ("btc5m", "btc5m-bot", "spike-bot-v2", 18081),
    ("btc15m", "btc15m-bot", "btc15m-bot", 18082),
]


def wheel():
    name, version = "beldavik_page", "1.0"
    info = "%s-%s.dist-info" % (name, version)
    files = {
        "beldavik_page.py": open(os.path.join(HERE, "wheel/beldavik_page.py"), "rb").read(),
        info + "/METADATA": b"Metadata-Version: 2.1\nName: beldavik-page\nVersion: 1.0\n",
        info + "/WHEEL": b"Wheel-Version: 1.0\nGenerator: build_packages.py\nRoot-Is-Purelib: true\nTag: py3-none-any\n",
    }
    record = ""
    for path, data in files.items():
        digest = base64.urlsafe_b64encode(hashlib.sha256(data).digest()).rstrip(b"=").decode()
        record += "%s,sha256=%s,%d\n" % (path, digest, len(data))
    files[info + "/RECORD"] = (record + info + "/RECORD,,\n").encode()
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for path, data in files.items():
            entry = zipfile.ZipInfo(path, date_time=(1980, 1, 1, 0, 0, 0))
            entry.external_attr = 0o644 << 16
            z.writestr(entry, data, zipfile.ZIP_DEFLATED)
    return "%s-%s-py3-none-any.whl" % (name, version), buf.getvalue()


def package(folder, service, port, wheel_name, wheel_data):
    files = [
        ("deploy/service.sh", open(os.path.join(HERE, "deploy/service.sh"), "rb").read(), 0o755),
        ("deploy/setup.sh", open(os.path.join(HERE, "deploy/setup.sh"), "rb").read(), 0o755),
        ("deploy/bot.conf", ("SERVICE=%s\nPORT=%d\n" % (service, port)).encode(), 0o644),
        ("panel.py", open(os.path.join(HERE, "panel.py"), "rb").read(), 0o644),
        ("wheels/" + wheel_name, wheel_data, 0o644),
    ]
    raw = io.BytesIO()
    with tarfile.open(fileobj=raw, mode="w", format=tarfile.USTAR_FORMAT) as tar:
        for path, data, mode in files:
            info = tarfile.TarInfo(path)
            info.size, info.mode, info.mtime = len(data), mode, 0
            info.uname = info.gname = "root"
            tar.addfile(info, io.BytesIO(data))
    out = io.BytesIO()
    with gzip.GzipFile(fileobj=out, mode="wb", mtime=0, filename="") as gz:
        gz.write(raw.getvalue())
    return out.getvalue()


def main():
    os.makedirs(OUT, exist_ok=True)
    wheel_name, wheel_data = wheel()
    lines = []
    for bot_id, folder, service, port in BOTS:
        data = package(folder, service, port, wheel_name, wheel_data)
        file = "%s-%s.tgz" % (bot_id, VERSION)
        with open(os.path.join(OUT, file), "wb") as f:
            f.write(data)
        lines.append("%s %s %s %d %s %s %d %s" % (
            bot_id, folder, service, port, file, hashlib.sha256(data).hexdigest(), len(data), VERSION))
    with open(os.path.join(OUT, "manifest"), "w") as f:
        f.write("\n".join(lines) + "\n")


main()
