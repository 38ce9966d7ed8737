// Stand-in for the festival's events server script (json.php), which is not part of this project.
// It serves the events of a JSON data file, read anew on every request, and answers the POSTed
// form fields of the app's two commands, on any path:
//   command=getAllEvents                                -> a JSON array of every event
//   command=sync, events=[{"id": servid, "lm": lastmodified}, ...]
//                                                       -> {"add": [...], "update": [...], "delete": [...]}
// Any other command gets HTTP 400.
// Usage: node stubs/events-server.js PORT DATA_FILE   (it listens on 127.0.0.1)
'use strict';
const http = require('http');
const fs = require('fs');

const [port, dataFile] = process.argv.slice(2);

// add: the events the app lacks; update: those whose lastmodified differs from the app's;
// delete: the servids the app sent that the data no longer holds.
function syncReply(events, appEvents) {
  const appLastModified = new Map(appEvents.map(e => [String(e.id), e.lm]));
  const servids = new Set(events.map(e => String(e.servid)));
  return {
    add: events.filter(e => !appLastModified.has(String(e.servid))),
    update: events.filter(e => appLastModified.has(String(e.servid))
        && appLastModified.get(String(e.servid)) !== e.lastmodified),
    delete: [...appLastModified.keys()].filter(id => !servids.has(id)).map(Number),
  };
}

http.createServer((req, res) => {
  let body = '';
  req.setEncoding('utf8');
  req.on('data', chunk => { body += chunk; });
  req.on('end', () => {
    const form = new URLSearchParams(body);
    const events = JSON.parse(fs.readFileSync(dataFile, 'utf8'));
    let reply;
    if (form.get('command') === 'getAllEvents') {
      reply = events;
    } else if (form.get('command') === 'sync') {
      reply = syncReply(events, JSON.parse(form.get('events') || '[]'));
    }
    if (reply === undefined) {
      res.writeHead(400);
      res.end();
      return;
    }
    res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(reply));
  });
}).listen(Number(port), '127.0.0.1', () => console.log(`events server on http://127.0.0.1:${port}/`));
