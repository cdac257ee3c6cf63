#!/usr/bin/python3
"""Stand-in for the vendor's tunnel server, which the phone's tunnel transport (transport=4,
tunnelserveraddress) connects to over TLS. The phone frames each packet as SockData does: "Da6A"
before and after it, the byte 103 first for RTP, the rest XORed with fastencryptkey when one is given
(and the packet is longer than 4 bytes). For each phone this relays SIP over UDP to the registrar and
RTP to the far end that the SDP coming back names, and frames what comes back the same way (unencrypted,
as TlsThread reads it). The phone's Via, Contact and SDP address are rewritten to the relay's own UDP
sockets, so that answers, requests for the phone and the far end's RTP come back through it.
Usage: tunnel-server.py <ip>:<tls port> <registrar ip>:<port> <cert.pem> <key.pem> [fastencryptkey]"""
import re
import selectors
import socket
import ssl
import sys
import threading

SEP = b"Da6A"
host, port = sys.argv[1].rsplit(":", 1)
registrar = (sys.argv[2].rsplit(":", 1)[0], int(sys.argv[2].rsplit(":", 1)[1]))
key = sys.argv[5].encode() if len(sys.argv) > 5 else b""
ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
ctx.load_cert_chain(sys.argv[3], sys.argv[4])


def decrypt(p):
    return bytes(b ^ key[i % len(key)] for i, b in enumerate(p)) if key and len(p) > 4 else p


def to_server(text, sip, rtp):
    """The phone's message as the relay sends it: its addresses replaced by the relay's."""
    ip, sport = sip.getsockname()
    if not text.startswith("SIP/2.0"):
        text = re.sub(r"(?im)^(via|v):\s*SIP/2\.0/\S+\s+[^;\s]+", r"\1: SIP/2.0/UDP %s:%d" % (ip, sport), text, count=1)
    text = re.sub(r"(?im)^((?:contact|m):[^\r\n]*?sip:[^@>;\s]*@)[^;>\s]+", r"\g<1>%s:%d" % (ip, sport), text)
    head, sep, body = text.partition("\r\n\r\n")
    if body:
        body = re.sub(r"(?m)^c=IN IP4 \S+", "c=IN IP4 " + ip, body)
        body = re.sub(r"(?m)^m=audio \d+", "m=audio %d" % rtp.getsockname()[1], body)
        head = re.sub(r"(?im)^(content-length|l):\s*\d+", r"\1: %d" % len(body.encode("latin-1")), head)
    return head + sep + body


def serve(conn, where):
    sip = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sip.bind((registrar[0], 0))
    rtp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    rtp.bind((registrar[0], 0))
    far = None  # the far end's RTP address
    sel = selectors.DefaultSelector()
    for s in (conn, sip, rtp):
        sel.register(s, selectors.EVENT_READ)
    rest = b""
    print("tunnel %s: relay %s:%d, rtp %d" % ((where,) + sip.getsockname() + (rtp.getsockname()[1],)), flush=True)
    try:
        while True:
            for k, _ in sel.select():
                if k.fileobj is conn:
                    data = conn.recv(65536)
                    while conn.pending():
                        data += conn.recv(65536)
                    if not data:
                        return
                    # as TlsThread.parseReceived: what lies between two separators is a packet
                    parts = (rest + data).split(SEP)
                    rest = parts.pop()
                    for p in parts:
                        if len(p) > 1 and p[0] == 103:
                            if far:
                                rtp.sendto(decrypt(p[1:]), far)
                        elif len(p) > 1 and decrypt(p).strip():
                            text = to_server(decrypt(p).decode("latin-1"), sip, rtp)
                            print("tunnel %s: %s ->" % (where, text.split("\r\n", 1)[0]), flush=True)
                            sip.sendto(text.encode("latin-1"), registrar)
                elif k.fileobj is sip:
                    data = sip.recv(65536)
                    text = data.decode("latin-1")
                    print("tunnel %s: <- %s" % (where, text.split("\r\n", 1)[0]), flush=True)
                    c, m = re.search(r"(?m)^c=IN IP4 (\S+)", text), re.search(r"(?m)^m=audio (\d+)", text)
                    if c and m:
                        far = (c.group(1), int(m.group(1)))
                    conn.sendall(SEP + data + SEP)
                else:
                    data, far = rtp.recvfrom(65536)
                    conn.sendall(SEP + b"g" + data + SEP)
    except (OSError, ssl.SSLError) as e:
        print("tunnel %s: closed (%s)" % (where, e), flush=True)
    finally:
        for s in (conn, sip, rtp):
            s.close()


listener = socket.create_server((host, int(port)))
while True:
    s, where = listener.accept()
    try:
        c = ctx.wrap_socket(s, server_side=True)
    except (OSError, ssl.SSLError) as e:
        print("tunnel %s: no TLS (%s)" % (where[0], e), flush=True)
        s.close()
        continue
    threading.Thread(target=serve, args=(c, "%s:%d" % where), daemon=True).start()
