#!/usr/bin/env node
/*
 * Relay server stand-in (stubs/). The real relay takes the apps' HTTP requests and commands a car;
 * neither can be had here, so this plain stand-in lets the phone and watch code run end to end on
 * this machine. It holds one car's state in memory and answers the three POST paths the apps call:
 *   /api/status          {passcode, vin}                    → the car's state
 *   /api/control         {passcode, vin, command, params}   → pending, with a serial
 *   /api/control/result  {passcode, serial}                 → applies the command, success
 * Failures come in the shape the apps read: a wrong x-client-key (401), a missing or wrong passcode
 * (code passcode_required / passcode_wrong), an unknown vin (kind not_connected), an unknown
 * command or serial (a message). Settings: --port (0 picks a free port), --key, --passcode, --vin,
 * or RELAY_PORT, RELAY_KEY, RELAY_PASSCODE, RELAY_VIN. It listens on 127.0.0.1 only and prints
 * "relay stand-in listening on <port>" once ready.
 */
'use strict';
const http = require('http');

function setting(name, env, fallback) {
  const i = process.argv.indexOf('--' + name);
  if (i >= 0 && i + 1 < process.argv.length) return process.argv[i + 1];
  return process.env[env] || fallback;
}

const PORT = Number(setting('port', 'RELAY_PORT', '8787'));
const KEY = setting('key', 'RELAY_KEY', 'dev-key');
const PASSCODE = setting('passcode', 'RELAY_PASSCODE', '1234');
const VIN = setting('vin', 'RELAY_VIN', 'LTEST000000000001').toUpperCase();

const car = {
  soc: 80, evRange: 121, fuelPercent: 52, fuelRange: 240,
  locked: true, trunkOpen: false, climateOn: false, setTempC: 22,
  windowsOpen: false, seats: {}, lat: 37.5665, lng: 126.978,
};

// Each command changes the car's state when its result is asked for.
const COMMANDS = {
  lock: () => { car.locked = true; },
  unlock: () => { car.locked = false; },
  climate_start: (p) => {
    car.climateOn = true;
    if (p && typeof p.temperature === 'number') car.setTempC = p.temperature;
  },
  climate_stop: () => { car.climateOn = false; },
  trunk_open: () => { car.trunkOpen = true; },
  trunk_close: () => { car.trunkOpen = false; },
  open_windows: () => { car.windowsOpen = true; },
  close_windows: () => { car.windowsOpen = false; },
  flash_lights: () => {},
  find_car: () => {},
  seat: (p) => { car.seats[p.seat] = Number(p.level) || 0; },
};

const queued = new Map(); // serial → {command, params}
let lastSerial = 0;

function status() {
  return {
    ok: true, vin: VIN, online: true, pending: queued.size > 0,
    totalRange: car.evRange + car.fuelRange,
    battery: { soc: car.soc, range: car.evRange },
    fuel: { percent: car.fuelPercent, range: car.fuelRange },
    lock: { locked: car.locked, trunkOpen: car.trunkOpen },
    climate: { on: car.climateOn, setTempC: car.setTempC },
    windows: { open: car.windowsOpen },
    seats: car.seats,
    gps: { lat: car.lat, lng: car.lng },
  };
}

function answer(path, body) {
  if (!body.passcode) return [401, { ok: false, code: 'passcode_required', message: 'passcode required' }];
  if (body.passcode !== PASSCODE) return [403, { ok: false, code: 'passcode_wrong', message: 'passcode wrong' }];
  if (path === '/api/control/result') {
    const job = queued.get(String(body.serial));
    if (!job) return [404, { ok: false, state: 'failed', message: '알 수 없는 명령 번호입니다' }];
    queued.delete(String(body.serial));
    COMMANDS[job.command](job.params);
    return [200, { ok: true, state: 'success', serial: String(body.serial) }];
  }
  if (String(body.vin || '').toUpperCase() !== VIN) {
    return [404, { ok: false, kind: 'not_connected', message: 'vehicle not connected' }];
  }
  if (path === '/api/status') return [200, status()];
  const command = body.command;
  if (!Object.prototype.hasOwnProperty.call(COMMANDS, command)) {
    return [400, { ok: false, state: 'failed', message: `알 수 없는 명령입니다: ${command}` }];
  }
  if (command === 'seat' && !(body.params && typeof body.params.seat === 'string')) {
    return [400, { ok: false, state: 'failed', message: '좌석을 지정해 주세요' }];
  }
  const serial = String(++lastSerial);
  queued.set(serial, { command, params: body.params });
  return [200, { ok: true, state: 'pending', serial }];
}

const PATHS = ['/api/status', '/api/control', '/api/control/result'];

const server = http.createServer((req, res) => {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    let reply;
    if (req.method !== 'POST' || !PATHS.includes(req.url)) {
      reply = [404, { ok: false, message: 'not found' }];
    } else if (req.headers['x-client-key'] !== KEY) {
      reply = [401, { ok: false, code: 'client_key', message: '클라이언트 키가 맞지 않습니다' }];
    } else {
      let body = null;
      try { body = JSON.parse(raw || '{}'); } catch (e) { body = null; }
      reply = body && typeof body === 'object'
        ? answer(req.url, body)
        : [400, { ok: false, message: '요청 본문이 JSON 이 아닙니다' }];
    }
    res.writeHead(reply[0], { 'content-type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(reply[1]));
  });
});

server.listen(PORT, '127.0.0.1', () => {
  console.log(`relay stand-in listening on ${server.address().port}`);
});
