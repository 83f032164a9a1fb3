#!/usr/bin/env python3
"""Stand-in for two hosts that can't be had here, on 127.0.0.1:443 over HTTPS, told apart by the
Host header: diagnostics-cloud.example (the diagnostics cloud: activation, ingest and support
status, kept in memory while it runs) and vpic.nhtsa.dot.gov (the vehicle directory: VIN decode
and models of a make and year, computed from vehicles.json). Usage: server.py CERT KEY"""
import json, os, re, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CONSENT = 'diagnostics-2026-11-v2'  # the privacy policy version in force
CODES = set(open(os.path.join(HERE, 'codes.txt')).read().split())  # the activation codes issued
MAKES = json.load(open(os.path.join(HERE, 'vehicles.json')))['makes']
YEARS = 'ABCDEFGHJKLMNPRSTVWXY123456789'  # model year codes from 1980, or from 2010 when the 7th character is a letter
lock = threading.Lock()
bound, tokens, events = {}, {}, {}  # code -> deviceId, deviceId -> token, deviceId -> {eventId: event}


def activate(body):
    code, device, token = body.get('code'), body.get('deviceId'), body.get('token')
    if code not in CODES:
        return 403, {'error': '激活码无效，请核对后重试'}
    if body.get('consent') != CONSENT:
        return 400, {'error': '隐私政策已更新，请重新阅读并同意'}
    if not isinstance(device, str) or not device or not isinstance(token, str) or not token:
        return 400, {'error': '设备信息不完整'}
    if bound.setdefault(code, device) != device:
        return 409, {'error': '该激活码已绑定其他设备'}
    tokens[device] = token
    return 200, {'activated': True, 'deviceId': device}


def ingest(device, event):
    if not isinstance(event.get('eventId'), str) or not isinstance(event.get('diagnostics'), dict):
        return 400, {'error': '事件格式无效'}
    events.setdefault(device, {}).setdefault(event['eventId'], event)
    return 200, {'accepted': True, 'eventId': event['eventId']}


def support(device):
    cases = {}
    for event in events.get(device, {}).values():
        case = cases.setdefault(event.get('sessionId'), {'sessionId': event.get('sessionId'), 'events': 0, 'errors': []})
        case['events'] += 1
        case['errors'] += [e.get('message') for e in event['diagnostics'].get('appErrors', [])]
    return 200, {'cases': list(cases.values())}


def decode(pattern):
    row = {'Make': '', 'Model': '', 'ModelYear': '', 'ErrorCode': '7'}  # 7: manufacturer not registered
    make = next((m for m in MAKES if pattern[:3] in m['wmi']), None)
    if make is None or len(pattern) < 11:
        return row
    codes = ['6']  # '*' stands for the check digit: an incomplete VIN
    model = next((m for m in make['models'] if m['vds'] == pattern[3:5]), None)
    if model is None:
        codes.append('14')  # the VDS is unknown
    year = YEARS.find(pattern[9])
    if year < 0:
        codes.append('11')  # invalid model year
    row.update(Make=make['name'], Model=model['name'] if model else '',
               ModelYear=str(1980 + year + (30 if pattern[6].isalpha() else 0)) if year >= 0 else '', ErrorCode=', '.join(codes))
    return row


def models(make, year):
    return [{'Make_Name': m['name'], 'Model_Name': x['name']} for m in MAKES if make.upper() in m['name']
            for x in m['models'] if x['years'][0] <= year <= x['years'][1]]


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def host(self):
        return self.headers.get('Host', '').split(':')[0]

    def do_GET(self):
        path = unquote(urlsplit(self.path).path)
        vin = re.fullmatch(r'/api/vehicles/decodevinvalues/([^/]+)', path, re.I)
        make = re.fullmatch(r'/api/vehicles/GetModelsForMakeYear/make/([^/]+)/modelyear/(\d{4})', path, re.I)
        if self.host() != 'vpic.nhtsa.dot.gov' or not (vin or make):
            return self.reply(404, {'Message': 'not found'})
        self.reply(200, {'Results': [decode(vin.group(1).upper())] if vin else models(make.group(1), int(make.group(2)))})

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        except ValueError:
            return self.reply(400, {'error': '请求格式无效'})
        if self.host() != 'diagnostics-cloud.example' or self.path not in ('/api/activate', '/api/ingest', '/api/support/status'):
            return self.reply(404, {'error': '接口不存在'})
        with lock:
            if self.path == '/api/activate':
                return self.reply(*activate(body))
            device = next((d for d, t in tokens.items() if self.headers.get('Authorization') == 'Bearer ' + t), None)
            if device is None:
                return self.reply(401, {'error': '设备未激活或凭据无效'})
            self.reply(*(ingest(device, body) if self.path == '/api/ingest' else support(device)))


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
