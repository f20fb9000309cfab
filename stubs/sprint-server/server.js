// sprint-server: a stand-in for the sprint app's Socket.IO session server.
// The real server is not available; this one was written from the events that
// data/socket/SocketClient.kt emits and listens for (and the JSON parsers
// beside it). Sessions are kept in memory only and vanish on restart.
// Protocol: Socket.IO v4 / Engine.IO v4, as spoken by io.socket:socket.io-client 2.x.
'use strict';

const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const sessions = new Map(); // sessionId -> session

function newSessionId() {
  const chars = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
  let id;
  do {
    id = Array.from({ length: 6 }, () => chars[crypto.randomInt(chars.length)]).join('');
  } while (sessions.has(id));
  return id;
}

// Devices are keyed by deviceId and stay in the session after they leave
// (socketId = null) so they can come back with the same name and role.
function addDevice(session, deviceId, role) {
  const id = deviceId ? String(deviceId) : 'dev-' + crypto.randomUUID();
  let device = session.devices.get(id);
  if (!device) {
    device = { id, name: `Device ${session.devices.size + 1}`, role, socketId: null };
    session.devices.set(id, device);
  }
  return device;
}

const connectedDevices = (session) =>
  [...session.devices.values()]
    .filter((d) => d.socketId)
    .map((d) => ({ id: d.id, name: d.name, isCreator: d.role === 'creator' }));

const update = (session) => ({ devices: connectedDevices(session), state: session.state });

function main() {
  const httpServer = http.createServer();
  const io = new Server(httpServer, { maxHttpBufferSize: 10e6 });

  // Takes the socket's device out of its session's connected list.
  function detach(socket) {
    const { sessionId, deviceId } = socket.data;
    socket.data = {};
    const session = sessions.get(sessionId);
    if (!session) return;
    socket.leave(sessionId);
    const device = session.devices.get(deviceId);
    if (device && device.socketId === socket.id) {
      device.socketId = null;
      io.to(sessionId).emit('session_update', update(session));
    }
  }

  // Binds the socket to a device of a session and tells everyone.
  function attach(socket, session, device) {
    if (socket.data.sessionId) detach(socket);
    const old = device.socketId && io.sockets.sockets.get(device.socketId);
    if (old && old !== socket) { old.leave(session.id); old.data = {}; }
    device.socketId = socket.id;
    socket.data = { sessionId: session.id, deviceId: device.id };
    socket.join(session.id);
    socket.emit('session_joined', {
      sessionId: session.id,
      role: device.role,
      deviceId: device.id,
      deviceName: device.name,
      config: session.config,
      devices: connectedDevices(session),
      state: session.state,
      runId: session.runId,
      tStartServer: session.tStartServer,
      crossings: session.crossings,
    });
    socket.to(session.id).emit('session_update', update(session));
  }

  io.on('connection', (socket) => {
    const reply = (ack, payload) => { if (typeof ack === 'function') ack(payload); };
    const current = () => sessions.get(socket.data.sessionId);
    // Run events from a socket that is in no session are ignored.
    const onRun = (event, handler) =>
      socket.on(event, (data) => {
        const session = current();
        if (session) handler(session, data || {});
      });

    socket.on('create_session', (data, ack) => {
      const { config = {}, deviceId } = data || {};
      const session = {
        id: newSessionId(), config, devices: new Map(), state: 'ready',
        runId: 1, tStartServer: null, crossings: [], nextCrossingId: 1,
      };
      sessions.set(session.id, session);
      const device = addDevice(session, deviceId, 'creator');
      reply(ack, { sessionId: session.id });
      attach(socket, session, device);
    });

    socket.on('join_session', (data, ack) => {
      const { sessionId, deviceId } = data || {};
      const session = sessions.get(String(sessionId || '').trim().toUpperCase());
      if (!session) return reply(ack, { success: false, error: 'Session not found' });
      reply(ack, { success: true, config: session.config });
      attach(socket, session, addDevice(session, deviceId, 'member'));
    });

    socket.on('rejoin_session', (data) => {
      const { sessionId, deviceId } = data || {};
      const session = sessions.get(String(sessionId || '').trim().toUpperCase());
      if (!session) return socket.emit('error', { message: 'Session not found' });
      attach(socket, session, addDevice(session, deviceId, 'member'));
    });

    socket.on('leave_session', () => detach(socket));
    socket.on('disconnect', () => detach(socket));

    socket.on('clock_sync_request', (data) => {
      const t1 = Date.now();
      const { sampleId } = data || {};
      socket.emit('clock_sync_response', { sampleId, t1, t2: Date.now() });
    });

    onRun('start_run', (session, { tStartServer }) => {
      session.state = 'racing';
      session.tStartServer = Number(tStartServer);
      session.crossings = [];
      io.to(session.id).emit('race_start_signal', {
        runId: session.runId, tStartServer: session.tStartServer,
      });
      io.to(session.id).emit('session_update', update(session));
    });

    onRun('crossing_detected', (session, { elapsedMs, photoJpeg }) => {
      const device = session.devices.get(socket.data.deviceId);
      const crossing = {
        id: session.nextCrossingId++,
        elapsedMs: Number(elapsedMs),
        deviceId: device.id,
        deviceName: device.name,
      };
      session.crossings.push(crossing);
      io.to(session.id).emit('crossing_added', {
        runId: session.runId, crossing, photoJpeg: photoJpeg || null,
      });
    });

    onRun('finish_run', (session) => {
      session.state = 'finished';
      io.to(session.id).emit('run_finished', { runId: session.runId, crossings: session.crossings });
      io.to(session.id).emit('session_update', update(session));
    });

    onRun('reset_run', (session) => {
      session.runId += 1;
      session.crossings = [];
      session.tStartServer = null;
      session.state = 'ready';
      io.to(session.id).emit('run_reset', { runId: session.runId });
      io.to(session.id).emit('session_update', update(session));
    });
  });

  const port = process.env.PORT === undefined || process.env.PORT === '' ? 3000 : Number(process.env.PORT);
  httpServer.listen(port, '127.0.0.1', () => {
    console.log(`sprint-server listening on http://127.0.0.1:${httpServer.address().port}`);
  });
}

main();
