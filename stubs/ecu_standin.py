#!/usr/bin/env python3
"""A stand-in for the seed drill's controller (the ECU), so that the tablet app runs on a machine
without the drill. It is not the ECU and drives nothing.

It listens on a free loopback port and holds the ECU state, one JSON object loaded from the file
named on the command line. Every POST is one of the app's commands: its postID is named through the
app's src/main/res/values/integers.xml, applied to the state, and the reply is the whole state.

    python3 stubs/ecu_standin.py STATE.json              serve until stopped; prints the URL
    python3 stubs/ecu_standin.py STATE.json COMMAND...   serve while COMMAND runs, with ECU_URL set for it
"""
import json
import os
import subprocess
import sys
import threading
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

INTEGERS = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res', 'values', 'integers.xml')
COMMANDS = {int(e.text): e.get('name') for e in ET.parse(INTEGERS).getroot()}

# commands that set one reading to the posted value
SET = {
    'swathWidth': 'swathWidthX100', 'wheelCal': 'distancePerPulseMm', 'fanPulses': 'fanPulsesPerRev',
    'fanRpmLow': 'fanLowRpm', 'fanRpmHigh': 'fanHighRpm', 'valveJumpStart': 'valve1JumpStart',
    'valveSpeed': 'valve1Speed', 'valveDamping': 'valve1Brake', 'valveZone': 'valve1TargetSize',
    'setGpsDistance': 'gpsDistanceMm', 'setNetworkName': 'networkName', 'setTargetRate': 'targetRateKgX100',
    'setManualGroundSpeed': 'manualGroundSpeedMmPerSec', 'setManualValveCommand': 'manualMeterCommand',
    'productPointer': 'productPointer',
}


def apply(state, post):
    name = COMMANDS.get(post.get('postID'))
    if name in SET:
        state[SET[name]] = post['value']
    elif name in ('binSensorInstalledToggle', 'fanSensorInstalledToggle', 'gpsInstalledToggle'):
        key = name[:-len('Toggle')]
        state[key] = not state.get(key, False)
    elif name == 'productName':
        state['storedProducts'][post['productPointer']] = post['value']
    elif name == 'productCalFactor':
        state['storedCals'][post['productPointer']] = post['value']
    elif name == 'setCalSample':
        state['storedCals'][post['productPointer']] = post['calFactorX100']
        state['calSampleKgX100000'] = post['calSampleKgX100000']
    elif name == 'zeroCalSample':
        state['calSampleKgX100000'] = 0
    elif name == 'zeroHectares':
        state['haCounterOneX1000000'] = 0
    elif name == 'calHectaresOne':
        state['hectareFactorX1000'] = post['hectareFactorX1000']
        state['haCounterOneX1000000'] = post['haCounterOneX1000000']
    elif name == 'cancelHydTests':
        state['manualGroundSpeedMmPerSec'] = 0
        state['manualMeterCommand'] = 0
    elif name == 'work':
        state['targetRateKgX100'] = post['targetRateKgX100']
    # the master switch is bit 0 of uartRxFlags
    if name == 'masterToggle' or (name == 'work' and post['masterPressed']):
        state['uartRxFlags'] = state.get('uartRxFlags', 0) ^ 1


def serve(state):
    lock = threading.Lock()

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            post = json.loads(self.rfile.read(int(self.headers['Content-Length'])))
            with lock:
                apply(state, post)
                body = json.dumps(state).encode()
            self.send_response(200)
            self.send_header('Content-Type', 'application/json')
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, *args):
            pass

    return ThreadingHTTPServer(('127.0.0.1', 0), Handler)


def main():
    with open(sys.argv[1]) as f:
        server = serve(json.load(f))
    url = 'http://127.0.0.1:%d/settings' % server.server_address[1]
    if len(sys.argv) == 2:
        print('ECU stand-in at', url, flush=True)
        server.serve_forever()
    threading.Thread(target=server.serve_forever, daemon=True).start()
    try:
        rc = subprocess.call(sys.argv[2:], env=dict(os.environ, ECU_URL=url))
    finally:
        server.shutdown()
    sys.exit(rc)


if __name__ == '__main__':
    main()
