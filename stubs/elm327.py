#!/usr/bin/env python3
"""Stand-in for an ELM327 OBD-II adapter plugged into a car (a device that can't be had here), on
127.0.0.1 over TCP. Every connection is a freshly powered adapter: it echoes commands until ATE0,
answers with spaced hex bytes, CR line ends and a '>' prompt, holds two stored trouble codes until
04 clears them, and gives the car's VIN for 0902.
Usage: elm327.py PORT [--engine on|off] [--protocol can|kline]"""
import argparse, socketserver

parser = argparse.ArgumentParser()
parser.add_argument('port', type=int)
parser.add_argument('--engine', choices=['on', 'off'], default='off')
parser.add_argument('--protocol', choices=['can', 'kline'], default='can')
args = parser.parse_args()
CAN = args.protocol == 'can'
VIN = '1HGCP26808A123456'


def spaced(data):
    return ' '.join('%02X' % b for b in data)


def vin_reply():
    data = bytes([0x49, 0x02, 0x01]) + VIN.encode()
    frames = [data[:6]] + [data[i:i + 7] for i in range(6, len(data), 7)]  # ISO-TP: first frame, then consecutive
    return '%03X\r' % len(data) + '\r'.join('%d: %s' % (n, spaced(f)) for n, f in enumerate(frames))


class Adapter(socketserver.StreamRequestHandler):
    def handle(self):
        echo, codes, line = True, [0x0133, 0x0442], b''
        while True:
            byte = self.rfile.read(1)
            if not byte:
                return
            if byte not in b'\r\n':
                line += byte
                continue
            command, line = line.decode('ascii', 'replace').replace(' ', '').upper(), b''
            if not command:
                continue
            if command == 'ATZ':
                echo, reply = True, '\rELM327 v1.5'
            elif command == 'ATE0':
                echo, reply = False, 'OK'
            elif command == 'ATDPN':
                reply = 'A6' if CAN else 'A3'
            elif command.startswith('AT'):
                reply = 'OK'
            elif command == '0100':
                reply = '41 00 BE 3F A8 13'
            elif command == '010C':
                reply = '41 0C 0B B8' if args.engine == 'on' else '41 0C 00 00'  # rpm x 4
            elif command == '03':
                reply = spaced([0x43, len(codes)] + [b for c in codes for b in c.to_bytes(2, 'big')])
            elif command == '04':
                codes, reply = [], '44'
            elif command == '0800' and CAN:
                reply = '48 00 80 00 00 00'  # test 01, the EVAP leak test, supported
            elif command == '0801' and CAN:
                reply = '48 01 00 00 00 00'
            elif command == '0902':
                reply = vin_reply()
            else:
                reply = 'NO DATA'
            self.wfile.write(((command + '\r' if echo else '') + reply + '\r\r>').encode('ascii'))


socketserver.ThreadingTCPServer.allow_reuse_address = True
socketserver.ThreadingTCPServer(('127.0.0.1', args.port), Adapter).serve_forever()
