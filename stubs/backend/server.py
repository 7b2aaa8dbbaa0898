#!/usr/bin/env python3
"""Stand-in for the app's backend (the hosts master.jokesbackend.example, master.api.example and
server.example), which cannot be reached here. Python 3 standard library only; state lives in
memory and is seeded from data.json beside this file; the placeholder media in media/ are served
under /pub/ (and /pub/jor/, where the app rewrites image URLs).

Start: python3 stubs/backend/server.py --port N   (--port 0 picks a free port). The first line on
stdout is "PORT <n>". Binds to 127.0.0.1 only; stops on SIGTERM or Ctrl-C. The app reaches it
through the JVM system property jokesphone.backend, e.g. -Djokesphone.backend=http://127.0.0.1:N.
"""
import argparse
import json
import os
import re
import signal
import sys
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

try:
    from zoneinfo import ZoneInfo
except ImportError:  # Python < 3.9
    ZoneInfo = None

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA = os.path.join(HERE, 'media')
with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as fh:
    DATA = json.load(fh)
SETTINGS = DATA['settings']
DIALPLANS = {d['_id']: d for d in DATA['dialplans']}
LANGS = [lang['_id'] for lang in DATA['languages']]
USER_PATH = '/lua/jokesphone/user/'

users = {}              # account id -> account
aliases = {}            # device id or e-mail -> account id
tasks = {}              # task id (the client's _id) -> task
purchase_tokens = set()
status_of = {}          # device id -> status settings that differ for that device (/stub/status)
lock = threading.Lock()
POST = {}


def route(table, *paths):
    def add(fn):
        for p in paths:
            table[p] = fn
        return fn
    return add


def find(did):
    return users.get(aliases.get(did)) if isinstance(did, str) else None


def ok(**kw):
    return 200, dict(res='OK', **kw)


def ko(content):
    return 200, {'res': 'KO', 'content': content}


def zone(name):
    try:
        return ZoneInfo(name)
    except Exception:
        return timezone.utc


def text(v):
    return ('true' if v else 'false') if isinstance(v, bool) else str(v)


def set_tags(user, tags):
    for k, v in (tags or {}).items():
        if v is not None:
            user['tags'][k] = text(v)


def public_user(u):
    return {'_id': u['_id'], 'uv': 'jokesphone', 'id': u['ids'], 'creat_t': u['creat_t'],
            'tags': [{'k': k, 'v': v} for k, v in u['tags'].items()]}


def country(code):
    code = str(code or '').lower()
    return next((c for c in DATA['countries'] if c['iso'] == code), None)


def language(code):
    """A language id, language_COUNTRY, or a country code -> one of the catalogue languages."""
    code = str(code or '').lower()
    if code.split('_')[0] in LANGS:
        return code.split('_')[0]
    c = country(code.split('_')[-1])
    return c['lang'] if c else SETTINGS['default_lang']


def fecha(ms, tz):
    d = datetime.fromtimestamp(ms / 1000, zone(tz or 'Europe/Madrid'))
    return '%d-%d-%d %s' % (d.day, d.month, d.year, d.strftime('%H:%M:%S'))


def task_out(t, base, hide_dst=False):
    done = time.time() * 1000 >= t['when']
    url = '%s/rec/%s.wav' % (base, t['_id']) if done and t['rec'] else ''
    return {'_id': t['_id'], 'dst': '' if hide_dst else t['dst'], 'dial': t['dial'], 'uid': t['uid'],
            'f': t['when'], 'fecha': fecha(t['when'], t['tz']), 'titulo': t['titulo'], 'url': url,
            'returned': False, 'gnt': t['gnt'], 'queued': not done, 'rmv': t['rmv'], 'amd': False,
            'pic': '%s/pub/%s' % (base, DIALPLANS[t['dial']]['image'])}


# ---- users ----

@route(POST, USER_PATH + 'create.lua')
def create_user(q, base):
    did, tags = q.get('did'), q.get('tags') or {}
    if not did:
        return ko({'msg': 'did missing'})
    if did in aliases:
        return ko({'msg': 'user found'})
    if str(tags.get('mcc')) in [str(m) for m in SETTINGS['disabled_mcc']]:
        return ko({'msg': 'not allowed mcc'})
    n = len(users) + 1
    u = {'_id': 'u%d' % n, 'srl': 'JP%05d' % n, 'ids': [{'dtype': q.get('dtype', 'adr'), 'did': did}],
         'tags': {}, 'creat_t': int(time.time()), 'credit': SETTINGS['new_user_credit'],
         'microcredit': SETTINGS['new_user_microcredit'], 'msrl': '', 'cancelled': False,
         'push_tokens': [], 'events': [], 'purchases': []}
    set_tags(u, tags)
    recommender = next((r for r in users.values() if r['srl'] == q.get('recommender')), None)
    if recommender:
        u['msrl'] = recommender['srl']
        u['credit'] += DATA['status']['mgm_freejokes_friend']
        recommender['credit'] += DATA['status']['mgm_freejokes_user']
    users[u['_id']], aliases[did] = u, u['_id']
    return ok(uid=u['_id'])


@route(POST, '/usr')
def get_user(q, base):
    u = find((q.get('id') or {}).get('did')) or find(q.get('uid'))
    return (200, {'usr': public_user(u)}) if u else (404, {'res': 'KO', 'content': 'user not found'})


@route(POST, '/usr/set-tags')
def user_set_tags(q, base):
    u = users.get(q.get('uid')) or find(q.get('uid')) or find((q.get('id') or {}).get('did'))
    if not u:
        return ko('user not found')
    set_tags(u, q.get('tags'))
    return 200, {'res': 'ok'}


@route(POST, '/usr/add-device')
def add_device(q, base):
    u, dev = find(q.get('did')), q.get('id') or {}
    if not u or not dev.get('did'):
        return ko('user not found')
    if aliases.get(dev['did'], u['_id']) != u['_id']:
        return ko('device in use')
    if dev['did'] not in aliases:
        aliases[dev['did']] = u['_id']
        u['ids'].append({'dtype': dev.get('dtype', 'adr'), 'did': dev['did']})
    return 200, {'res': 'ok'}


def set_cancelled(q, cancelled):
    u = find(q.get('did'))
    if not u:
        return ko('user not found')
    u['cancelled'] = cancelled
    return ok()


route(POST, USER_PATH + 'delete_user')(lambda q, base: set_cancelled(q, True))
route(POST, USER_PATH + 'reactivate_user')(lambda q, base: set_cancelled(q, False))


@route(POST, USER_PATH + 'registerFacebookAndroid.lua')
def register_google(q, base):
    u, email = find(q.get('did')), q.get('fbid')
    if not u or not email:
        return ko('user not found' if not u else 'account missing')
    if email not in aliases:  # otherwise the e-mail already leads to its account
        aliases[email] = u['_id']
        u['ids'].append({'dtype': 'google', 'did': email})
        set_tags(u, {'gid': q.get('tbid')})
    return ok()


@route(POST, USER_PATH + 'add_adr_token')
def add_token(q, base):
    u = find(q.get('uid'))
    if not u or not q.get('token'):
        return ko('user not found' if not u else 'token missing')
    entry = {'token': q['token'], 'service': q.get('service', 'fcm')}
    if entry not in u['push_tokens']:
        u['push_tokens'].append(entry)
    return 200, {'res': 'ok'}


@route(POST, USER_PATH + 'send_event')
def send_event(q, base):
    u = find(q.get('did'))
    if not u:
        return ko('user not found')
    u['events'].append(q.get('event'))
    return 200, {'res': 'ok'}


@route(POST, USER_PATH + 'getMembershipInfo')
def membership(q, base):
    u = find(q.get('did'))
    if not u:
        return ko('user not found')
    return 200, {'res': 'ok', 'srl': u['srl'], 'msrl': u['msrl'], 'deeplink': SETTINGS['deeplink_base'] + u['srl']}


# ---- settings and catalogue ----

@route(POST, '/lua/jokesphone/get_status.lua')
def status(q, base):
    u = find(q.get('uid'))
    mcc = q.get('mcc', u['tags'].get('mcc') if u else None)
    enabled = str(mcc) not in [str(m) for m in SETTINGS['disabled_mcc']]
    return 200, {**DATA['status'], 'banned': bool(u and u['cancelled']), 'enabled': enabled, **status_of.get(q.get('uid'), {})}


@route(POST, '/stub/status')
def set_status(q, base):
    """Not an app path: gives one device other status settings (e.g. res, version), as the real
    backend's settings would change for maintenance or a new release."""
    status_of.setdefault(q.get('uid'), {}).update(q.get('status') or {})
    return ok()


@route(POST, '/lua/jokesphone/get_country_config.lua')
def country_config(q, base):
    c = country(q.get('cou'))
    return ok(cou=c['iso'], lang=c['lang']) if c else ko('unknown country')


@route(POST, USER_PATH + 'get_CountryISO_From_MCC.lua')
def country_from_mcc(q, base):
    c = next((c for c in DATA['countries'] if str(q.get('mcc')) in [str(m) for m in c['mcc']]), None)
    return (200, {'info': {'Alpha': c['iso'].upper()}}) if c else (404, {'ec': 'E_NOT_FOUND', 'et': 'unknown mcc'})


@route(POST, USER_PATH + 'get_dialplan.lua')
def dialplans(q, base):
    lang = language(q.get('chc') or q.get('c'))
    out = []
    for d in DATA['dialplans']:
        if d['lang'] == lang:
            item = {'_id': d['_id'], 'titulo': d['titulo'], 'desc': d['desc'], 'hits': d['hits'],
                    'image_url': '%s/pub/%s' % (base, d['image']), 'example': '%s/pub/%s' % (base, d['example']),
                    'enabled': d['enabled'], 'IA': d['IA'], 'hint': d.get('hint', ''), 'cou': d['lang']}
            item.update({k: d[k] for k in ('label_1', 'label_2', 'label_3') if k in d})
            out.append(item)
    return 200, out


@route(POST, USER_PATH + 'get_dialplan_list')
def dialplan_languages(q, base):
    return 200, sorted(DATA['languages'], key=lambda lang: lang['order_multi'])


@route(POST, USER_PATH + 'get_offers.lua')
def offers(q, base):
    return 200, [dict(o, pic='%s/pub/%s' % (base, o['pic'])) for o in DATA['offers']]


@route(POST, USER_PATH + 'get_products.lua')
def products(q, base):
    return 200, DATA['products']


@route(POST, USER_PATH + 'get_top_ten.lua')
def top_ten(q, base):
    done = [t for t in tasks.values() if t['visible'] and t['rec'] and not t['rmv'] and t['when'] <= time.time() * 1000]
    return 200, [task_out(t, base, hide_dst=True) for t in sorted(done, key=lambda t: -t['when'])[:10]]


# ---- credit, tasks, purchases ----

@route(POST, USER_PATH + 'getCredit.lua')
def credit(q, base):
    u = find(q.get('did'))
    return (200, {'res': 'ok', 'credit': u['credit']}) if u else ko('user not found')


@route(POST, USER_PATH + 'getMicrocredit.lua')
def microcredit(q, base):
    u = find(q.get('did'))
    return (200, {'res': 'ok', 'microcredit': u['microcredit']}) if u else ko('user not found')


@route(POST, USER_PATH + 'convertMicrocredit.lua')
def convert_microcredit(q, base):
    u, rate = find(q.get('did')), SETTINGS['microcredits_per_credit']
    if not u or u['microcredit'] < rate:
        return ko('user not found' if not u else 'not enough microcredits')
    u['microcredit'] -= rate
    u['credit'] += 1
    return 200, {'res': 'ok', 'credit': u['credit'], 'microcredit': u['microcredit']}


@route(POST, USER_PATH + 'create_task.lua')
def create_task(q, base):
    u, tid, dial = find(q.get('uid')), q.get('_id'), q.get('dial')
    if not u:
        return ko('user not found')
    if not tid or tid in tasks or dial not in DIALPLANS or not q.get('dst'):
        return ko('invalid joke request')
    if u['credit'] < 1:
        return ko('You have no credit left')
    try:  # "f" is d-M-yyyyTH:m:00 in Madrid time
        when = datetime.strptime(q.get('f', ''), '%d-%m-%YT%H:%M:%S').replace(tzinfo=zone('Europe/Madrid'))
        when = int(when.timestamp() * 1000)
    except (TypeError, ValueError):
        when = int(time.time() * 1000)
    tasks[tid] = {'_id': tid, 'owner': u['_id'], 'uid': q['uid'], 'dst': q['dst'], 'dial': dial,
                  'titulo': q.get('titulo') or DIALPLANS[dial]['titulo'], 'rec': q.get('rec') is not False,
                  'when': when, 'tz': q.get('tz'), 'visible': True, 'rmv': False, 'gnt': False}
    u['credit'] -= 1
    DIALPLANS[dial]['hits'] += 1
    return ok(content='Joke scheduled', _id=tid, credit=u['credit'])


@route(POST, USER_PATH + 'get_mis_bromas.lua')
def my_jokes(q, base):
    u = find(q.get('uid'))
    mine = [t for t in tasks.values() if u and t['owner'] == u['_id'] and t['visible']]
    return 200, [task_out(t, base) for t in sorted(mine, key=lambda t: -t['when'])]


@route(POST, USER_PATH + 'modify_task.lua')
def modify_task(q, base):
    t = tasks.get(q.get('oid'))
    if not t:
        return ko('task not found')
    if q.get('onlydelete'):    # drop the recording, keep the row
        t['rmv'] = True
    elif q.get('visible') is False:
        t['visible'] = False
    return ok()


@route(POST, USER_PATH + 'generate_task.lua')
def generate_task(q, base):
    t = tasks.get(q.get('oid'))
    if not t:
        return ko('task not found')
    t['gnt'] = True
    return ok()


@route(POST, USER_PATH + 'purchase')
def purchase(q, base):
    u, m = find(q.get('did')), re.fullmatch(r'bromas(\d+)', str(q.get('prod_id')))
    signed = (q.get('receipt') or {}).get('SignedData')
    try:
        signed = json.loads(signed) if isinstance(signed, str) else signed or {}
    except ValueError:
        signed = {}
    token = signed.get('purchaseToken')
    if not u or not m or not token:
        return ko('user not found' if not u else 'invalid receipt')
    if token in purchase_tokens:
        return ko('receipt already used')
    if signed.get('productId', q['prod_id']) != q['prod_id'] and q['prod_id'] not in signed.get('productIds', []):
        return ko('receipt is for another product')
    purchase_tokens.add(token)
    u['credit'] += int(m.group(1))
    u['purchases'].append({'prod_id': q['prod_id'], 'token': token, 'price_micro': q.get('price_micro'),
                           'currency': q.get('currency')})
    return ok(credit=u['credit'])


# ---- GET: media, recordings, announces ----

def media_file(name):
    path = os.path.join(MEDIA, os.path.basename(name))
    return path if name and os.path.isfile(path) else None


def get_route(path, base):
    m = re.fullmatch(r'/pub/(?:jor/)?([\w.-]+)', path)
    if m:
        return media_file(m.group(1)), None
    m = re.fullmatch(r'/rec/(.+)\.wav', path)
    if m:
        t = tasks.get(m.group(1))
        has = t and t['rec'] and not t['rmv'] and t['when'] <= time.time() * 1000
        return (media_file(SETTINGS['recording']) if has else None), None
    if path == '/lua/jokesphone/announces':
        return None, ('text/xml; charset=utf-8', DATA['announces_xml'].replace('{base}', base))
    if path == '/lua/jokesphone/joke_free':
        return None, ('text/html; charset=utf-8', DATA['joke_free_html'].replace('{base}', base))
    return None, None


class Handler(BaseHTTPRequestHandler):
    def send(self, code, ctype, body):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, code, obj):
        self.send(code, 'application/json; charset=utf-8', json.dumps(obj).encode('utf-8'))

    def base(self):
        return 'http://' + self.headers.get('Host', '%s:%d' % self.server.server_address[:2])

    def do_POST(self):
        path = urlsplit(self.path).path
        fn = POST.get(path)
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if not fn:
            return self.send_json(404, {'res': 'KO', 'ec': 'E_NOT_FOUND', 'et': 'unknown path ' + path})
        try:
            q = json.loads(raw.decode('utf-8', 'replace') or '{}')
            assert isinstance(q, dict)
        except (ValueError, AssertionError):
            return self.send_json(400, {'res': 'KO', 'ec': 'E_BAD_REQUEST', 'et': 'body is not a JSON object'})
        try:
            with lock:
                code, obj = fn(q, self.base())
        except (AttributeError, KeyError, TypeError, ValueError) as e:  # keys of the wrong type
            code, obj = 400, {'res': 'KO', 'ec': 'E_BAD_REQUEST', 'et': repr(e)}
        self.send_json(code, obj)

    def do_GET(self):
        with lock:
            file, page = get_route(urlsplit(self.path).path, self.base())
        if file:
            with open(file, 'rb') as fh:
                ctype = 'audio/wav' if file.endswith('.wav') else 'image/png'
                return self.send(200, ctype, fh.read())
        if page:
            return self.send(200, page[0], page[1].encode('utf-8'))
        self.send_json(404, {'res': 'KO', 'ec': 'E_NOT_FOUND', 'et': 'not found'})


def main():
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--port', type=int, default=8089, help='0 picks a free port')
    args = ap.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print('PORT %d' % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == '__main__':
    main()
