#!/usr/bin/python3
"""Stand-in for the vendor's NAT probe servers that NatChecker asks (stunserver/stunserver2 point
the phone at it). Each "GG2" datagram is answered with the address and port it came from and
today's year and month: "Your address is <ip>:<port>;k1= <yyyy-mm>;k2=".
Usage: nat-responder.py <ip>:<udp port>...   (the phone sends to stunserver:44446 and stunserver2:44447;
two addresses, e.g. 127.0.0.1:44446 127.0.0.2:44447, let it confirm the mapping from a second server)"""
import selectors
import socket
import sys
import time

sel = selectors.DefaultSelector()
for where in sys.argv[1:]:
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.bind((where.rsplit(":", 1)[0], int(where.rsplit(":", 1)[1])))
    sel.register(s, selectors.EVENT_READ)
while True:
    for key, _ in sel.select():
        data, (ip, port) = key.fileobj.recvfrom(1600)
        if data.startswith(b"GG2"):
            reply = "Your address is %s:%d;k1= %s;k2=" % (ip, port, time.strftime("%Y-%m"))
            key.fileobj.sendto(reply.encode(), (ip, port))
