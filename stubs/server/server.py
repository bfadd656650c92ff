#!/usr/bin/env python3
# Stand-in of the app's own backend server (replaces its API at /api/<name> and its image and page file hosting).
"""Start from the repo root with `python3 stubs/server/server.py` (optional `--port N` or PORT=N).

Listens on 127.0.0.1:8765. At each start stubs/server/data/ is wiped, and the SQLite database
stubs/server/data/stand-in.db is rebuilt from SCHEMA below and seeded from stubs/server/seed.sql.
Uploaded pictures are stored under stubs/server/data/. Billing answers unpaid; a user counts as
subscribed only while a row of the `subscription` table names them (tests insert it by SQL).
"""
import base64
import hashlib
import json
import os
import random
import re
import secrets
import shutil
import sqlite3
import sys
import threading
import traceback
from datetime import date, datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote

import art

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, 'data')
DB_PATH = os.path.join(DATA, 'stand-in.db')
PORT = 8765
BASE = 'http://127.0.0.1:8765'
PAGE = 30

SCHEMA = """
CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT NOT NULL);
CREATE TABLE users(id INTEGER PRIMARY KEY, code TEXT NOT NULL UNIQUE COLLATE NOCASE,
    fbid TEXT NOT NULL DEFAULT '', password TEXT NOT NULL DEFAULT '', color TEXT NOT NULL DEFAULT '',
    birthdate TEXT NOT NULL DEFAULT '', contact TEXT NOT NULL DEFAULT '', fcmtoken TEXT NOT NULL DEFAULT '',
    bank INTEGER NOT NULL DEFAULT 0, bankx INTEGER NOT NULL DEFAULT 0, bankfree INTEGER NOT NULL DEFAULT 0,
    mailid INTEGER NOT NULL DEFAULT 0, discount INTEGER NOT NULL DEFAULT 0,
    discount_exp TEXT NOT NULL DEFAULT '0000-00-00', banned INTEGER NOT NULL DEFAULT 0);
CREATE TABLE subscription(userid INTEGER PRIMARY KEY, expdate TEXT NOT NULL,
    telecom TEXT NOT NULL DEFAULT 'telenor', phone TEXT NOT NULL DEFAULT '');
CREATE TABLE series(id INTEGER PRIMARY KEY, titleeng TEXT NOT NULL, titlemm TEXT NOT NULL,
    descriptioneng TEXT NOT NULL DEFAULT '', descriptionmm TEXT NOT NULL DEFAULT '', colorcode TEXT NOT NULL,
    creator TEXT NOT NULL DEFAULT '', featured INTEGER NOT NULL DEFAULT 0);
CREATE TABLE sections(id INTEGER PRIMARY KEY, titleeng TEXT NOT NULL, titlemm TEXT NOT NULL,
    size TEXT NOT NULL, tag INTEGER NOT NULL);
CREATE TABLE section_series(sectionid INTEGER NOT NULL, seriesid INTEGER NOT NULL, pos INTEGER NOT NULL);
CREATE TABLE episodes(id INTEGER PRIMARY KEY, seriesid INTEGER NOT NULL, number INTEGER NOT NULL,
    titleeng TEXT NOT NULL DEFAULT '-', titlemm TEXT NOT NULL DEFAULT '-', price INTEGER NOT NULL DEFAULT 0,
    priceori INTEGER NOT NULL DEFAULT 0, feature TEXT NOT NULL DEFAULT '0', featuretexteng TEXT NOT NULL DEFAULT '',
    featuretextmm TEXT NOT NULL DEFAULT '', size TEXT NOT NULL DEFAULT '0.1', page INTEGER NOT NULL,
    security INTEGER NOT NULL DEFAULT 0, last INTEGER NOT NULL DEFAULT 0, panelmode INTEGER NOT NULL DEFAULT 0,
    audio INTEGER NOT NULL DEFAULT 0, mm INTEGER NOT NULL DEFAULT 0, rated TEXT NOT NULL DEFAULT 'none',
    downloads INTEGER NOT NULL DEFAULT 0);
CREATE TABLE desk(userid INTEGER NOT NULL, episodeid INTEGER NOT NULL, PRIMARY KEY(userid, episodeid));
CREATE TABLE sales(id INTEGER PRIMARY KEY, userid INTEGER NOT NULL, episodeid INTEGER NOT NULL,
    amount INTEGER NOT NULL DEFAULT 0, amountx INTEGER NOT NULL DEFAULT 0, amountfree INTEGER NOT NULL DEFAULT 0,
    channel TEXT NOT NULL, created_at TEXT NOT NULL);
CREATE TABLE tokens(nonce TEXT PRIMARY KEY, hex TEXT NOT NULL, used INTEGER NOT NULL DEFAULT 0);
CREATE TABLE coupons(ticket TEXT PRIMARY KEY COLLATE NOCASE, coin INTEGER NOT NULL DEFAULT 0,
    discount INTEGER NOT NULL DEFAULT 0, expdate TEXT NOT NULL DEFAULT '0000-00-00', maxuse INTEGER NOT NULL);
CREATE TABLE claims(ticket TEXT NOT NULL COLLATE NOCASE, userid INTEGER NOT NULL,
    credited INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(ticket, userid));
CREATE TABLE ratings(bookid INTEGER NOT NULL, userid INTEGER NOT NULL, stars REAL NOT NULL,
    PRIMARY KEY(bookid, userid));
CREATE TABLE comments(id INTEGER PRIMARY KEY, bookid INTEGER NOT NULL, userid INTEGER NOT NULL,
    message TEXT NOT NULL, date TEXT NOT NULL);
CREATE TABLE mails(id INTEGER PRIMARY KEY, userid INTEGER NOT NULL, title TEXT NOT NULL, content TEXT NOT NULL,
    giftcoin INTEGER NOT NULL DEFAULT 0, giftbook INTEGER NOT NULL DEFAULT 0, read INTEGER NOT NULL DEFAULT 0,
    collected INTEGER NOT NULL DEFAULT 0, created_at TEXT NOT NULL);
CREATE TABLE categories(id INTEGER PRIMARY KEY, nameeng TEXT NOT NULL, namemm TEXT NOT NULL, imgpath TEXT NOT NULL);
CREATE TABLE items(id INTEGER PRIMARY KEY, categoryid INTEGER NOT NULL, nameeng TEXT NOT NULL,
    namemm TEXT NOT NULL, imgpath TEXT NOT NULL, desceng TEXT NOT NULL, descmm TEXT NOT NULL,
    price INTEGER NOT NULL, phone TEXT NOT NULL);
CREATE TABLE posts(id INTEGER PRIMARY KEY, userid INTEGER NOT NULL, title TEXT NOT NULL, description TEXT NOT NULL,
    imgcount INTEGER NOT NULL, view INTEGER NOT NULL DEFAULT 0, created_at TEXT NOT NULL, updated_at TEXT NOT NULL,
    ready INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE post_comments(id INTEGER PRIMARY KEY, postid INTEGER NOT NULL, userid INTEGER NOT NULL,
    message TEXT NOT NULL, created_at TEXT NOT NULL);
CREATE TABLE votes(postid INTEGER NOT NULL, userid INTEGER NOT NULL, PRIMARY KEY(postid, userid));
CREATE TABLE reports(postid INTEGER NOT NULL, userid INTEGER NOT NULL, reason TEXT NOT NULL,
    status TEXT NOT NULL DEFAULT 'pending', PRIMARY KEY(postid, userid));
CREATE TABLE report_reasons(id INTEGER PRIMARY KEY, reason TEXT NOT NULL);
CREATE TABLE fbshare(context TEXT PRIMARY KEY, fbshare TEXT NOT NULL, coinbonus INTEGER NOT NULL);
CREATE TABLE topups(id INTEGER PRIMARY KEY, telecom TEXT NOT NULL, pin TEXT NOT NULL, userid TEXT NOT NULL,
    status TEXT NOT NULL, created_at TEXT NOT NULL);
"""

EP_KEYS = ('id', 'serieseng', 'seriesmm', 'number', 'titleeng', 'titlemm', 'price', 'priceori', 'feature',
           'featuretexteng', 'featuretextmm', 'size', 'page', 'security', 'last', 'panelmode', 'audio', 'rated')
EP_SQL = ('SELECT e.*, s.titleeng AS serieseng, s.titlemm AS seriesmm, s.colorcode FROM episodes e '
          'JOIN series s ON s.id = e.seriesid ')
SERIES_KEYS = ('id', 'titleeng', 'titlemm', 'descriptioneng', 'descriptionmm', 'colorcode', 'creator')
POST_SQL = ('SELECT p.*, u.code, (SELECT COUNT(*) FROM votes v WHERE v.postid = p.id) AS vote, '
            '(SELECT COUNT(*) FROM post_comments c WHERE c.postid = p.id) AS commentcount '
            'FROM posts p JOIN users u ON u.id = p.userid WHERE p.ready = 1 AND p.deleted = 0 ')
REFUSED = 'Payment refused: this billing channel is not available.'

DB = None
LOCK = threading.Lock()
VERIFIED = set()
API = {}


def api(*names):
    def register(f):
        for name in names:
            API[name] = f
        return f
    return register


def q(sql, *args):
    return DB.execute(sql, args).fetchall()


def q1(sql, *args):
    return DB.execute(sql, args).fetchone()


def run(sql, *args):
    return DB.execute(sql, args)


def now():
    return datetime.now().strftime('%Y-%m-%d %H:%M:%S')


def today():
    return date.today().isoformat()


def num(v, default=0):
    try:
        return int(str(v).strip())
    except ValueError:
        return default


def nospace(v):
    return re.sub(r'\s+', '', v or '')


def setting(key):
    row = q1('SELECT value FROM settings WHERE key = ?', key)
    return row[0] if row else ''


def page_of(p):
    """(limit, offset) for a 0-based `page`."""
    return PAGE, max(num(p.get('page')), 0) * PAGE


def rows_or_null(rows, make):
    return [make(r) for r in rows] or None


# ---- users ----

def user_by(column, value):
    if value in (None, '', '0'):
        return None
    return q1('SELECT * FROM users WHERE %s = ?' % column, value)


def user_a(value):
    """A-shaped `userid`: the fbid when the user has one, otherwise the code."""
    return user_by('fbid', value) or user_by('code', value)


def user_b(p):
    """B/C-shaped `code` + `fbid`: one of them is real, the other may be "0"."""
    return user_by('fbid', p.get('fbid')) or user_by('code', p.get('code'))


def desk(uid):
    return [r[0] for r in q('SELECT episodeid FROM desk WHERE userid = ? ORDER BY rowid', uid)]


def user_obj(u):
    owned = desk(u['id'])
    return {'id': u['id'], 'fbid': u['fbid'], 'code': u['code'], 'birthdate': u['birthdate'],
            'contact': u['contact'], 'bank': u['bank'], 'bankx': u['bankx'], 'bankfree': u['bankfree'],
            'desk': '0,' + ','.join(map(str, owned)) if owned else '0', 'book': '0', 'mailid': u['mailid'],
            'password': '1' if u['password'] else ''}


def wallets(uid):
    u = q1('SELECT bank, bankx, bankfree FROM users WHERE id = ?', uid)
    return {'bank': u['bank'], 'bankx': u['bankx'], 'bankfree': u['bankfree']}


def new_code(prefix):
    while True:
        code = '%s%d' % (prefix, random.randint(1000, 9999))
        if user_by('code', code) is None:
            return code


def discount_of(u):
    if u is not None and u['discount'] > 0 and (u['discount_exp'] == '0000-00-00' or u['discount_exp'] >= today()):
        return u['discount'], u['discount_exp']
    return 0, '0000-00-00'


def subscribed(u):
    row = u and q1('SELECT expdate FROM subscription WHERE userid = ?', u['id'])
    return bool(row) and row[0] >= now()


def token_ok(p):
    """A one-use token: base64 of sha256-hex(nonce), or that hex itself, for an issued unused nonce."""
    t = nospace(p.get('token'))
    decoded = t
    try:
        decoded = base64.b64decode(t, validate=True).decode('ascii')
    except Exception:
        pass
    row = q1('SELECT nonce FROM tokens WHERE used = 0 AND hex IN (?, ?)', t, decoded)
    if row is None:
        return False
    run('UPDATE tokens SET used = 1 WHERE nonce = ?', row[0])
    return True


@api('timestamp')
def timestamp(p):
    if 'token' in p:
        nonce = secrets.token_hex(16)
        run('INSERT INTO tokens(nonce, hex) VALUES (?, ?)', nonce, hashlib.sha256(nonce.encode()).hexdigest())
        return nonce
    return now()


@api('version')
def version(p):
    return {'version': setting('version'), 'english': setting('version_english'),
            'myanmar': setting('version_myanmar'), 'link': setting('version_link'), 'skip': setting('version_skip')}


@api('user/accountcheck')
def accountcheck(p):
    fbid = p.get('fbid', '')
    if fbid not in ('', '0'):
        if user_by('fbid', fbid) is None:
            run('INSERT INTO users(code, fbid) VALUES (?, ?)', new_code('Blue'), fbid)
        u = user_by('fbid', fbid)
    else:
        u = user_by('code', p.get('code'))
    return user_obj(u) if u else None


@api('user/logincode')
def logincode(p):
    u = user_by('code', p.get('code', '').strip())
    return user_obj(u) if u else None


@api('user/loginfb')
def loginfb(p):
    u = user_by('fbid', p.get('fbid'))
    return user_obj(u) if u else None


@api('user/checkpassword')
def checkpassword(p):
    u = user_by('code', p.get('code', '').strip())
    if u and u['password'] and nospace(p.get('pass')) == u['password']:
        VERIFIED.add(u['id'])
        return 'success'
    return 'invalid'


@api('user/loginpassword')
def loginpassword(p):
    u = user_by('code', p.get('code', '').strip())
    password = nospace(p.get('password'))
    if u is None or password == '':
        return 'error'
    if password == 'done':
        if u['id'] in VERIFIED:
            VERIFIED.discard(u['id'])
            return 'success'
        return 'error'
    if not u['password']:
        run('UPDATE users SET password = ? WHERE id = ?', password, u['id'])
        return 'success'
    return 'success' if password == u['password'] else 'error'


@api('user/register')
def register(p):
    contact = p.get('contact', '').strip()
    if contact and q1('SELECT id FROM users WHERE contact = ?', contact):
        return 'duplicate'
    code = new_code(re.sub(r'[^A-Za-z]', '', p.get('color', '')) or 'Red')
    run('INSERT INTO users(code, password, color, birthdate, contact) VALUES (?, ?, ?, ?, ?)',
        code, nospace(p.get('password')), p.get('color', ''), p.get('birthdate', ''), contact)
    return '%s&%d' % (code, 0)


@api('user/update')
def user_update(p):
    u = user_b(p)
    if u is None:
        return 'error'
    if p.get('dob', '0') != '0':
        run('UPDATE users SET birthdate = ? WHERE id = ?', p['dob'], u['id'])
    if p.get('phone', '0') != '0':
        run('UPDATE users SET contact = ? WHERE id = ?', p['phone'], u['id'])
    return 'success'


@api('user/updatefcm')
def updatefcm(p):
    u = user_b(p)
    if u is None:
        return 'error'
    run('UPDATE users SET fcmtoken = ? WHERE id = ?', p.get('fcmtoken', ''), u['id'])
    return 'success'


@api('subcribe/load')
def subcribe_load(p):
    u = user_a(p.get('userid'))
    row = u and q1('SELECT * FROM subscription WHERE userid = ?', u['id'])
    if not row:
        return {'state': 'null', 'phone': '', 'telecom': 'none'}
    if row['expdate'] < now():
        return {'state': 'expired', 'phone': row['phone'], 'telecom': 'none'}
    return {'state': row['expdate'], 'phone': row['phone'], 'telecom': row['telecom']}


@api('couponcheck')
def couponcheck(p):
    discount, expdate = discount_of(user_a(p.get('userid')))
    return {'discount': discount, 'expdate': expdate}


@api('couponclaim')
def couponclaim(p):
    u = user_a(p.get('userid'))
    c = q1('SELECT * FROM coupons WHERE ticket = ?', p.get('ticket', '').strip())
    if u is None or c is None:
        return None
    if q1('SELECT 1 FROM claims WHERE ticket = ? AND userid = ?', c['ticket'], u['id']):
        return 'claimed'
    if c['expdate'] != '0000-00-00' and c['expdate'] < today():
        return 'expired'
    if q1('SELECT COUNT(*) FROM claims WHERE ticket = ?', c['ticket'])[0] >= c['maxuse']:
        return 'maxlimit'
    # Coins are credited by the balancefreetopup call that follows; a discount applies at once.
    run('INSERT INTO claims(ticket, userid, credited) VALUES (?, ?, ?)', c['ticket'], u['id'], 0 if c['coin'] else 1)
    if c['coin']:
        return {'coin': c['coin'], 'discount': 0, 'expdate': '0000-00-00'}
    run('UPDATE users SET discount = ?, discount_exp = ? WHERE id = ?', c['discount'], c['expdate'], u['id'])
    return {'coin': 0, 'discount': c['discount'], 'expdate': c['expdate']}


# ---- coins ----

@api('balancecheck')
def balancecheck(p):
    u = user_b(p)
    if not token_ok(p) or u is None:
        return 'error'
    return wallets(u['id'])


@api('balancecut')
def balancecut(p):
    u = user_a(p.get('userid'))
    e = q1('SELECT * FROM episodes WHERE id = ?', num(p.get('episodeid'), -1))
    if not token_ok(p) or u is None or e is None:
        return 'error'
    amount, amountx, amountfree = (num(p.get(k), -1) for k in ('amount', 'amountx', 'amountfree'))
    if min(amount, amountx, amountfree) < 0 or amount > u['bank'] or amountx > u['bankx'] or amountfree > u['bankfree']:
        return 'error'
    owned = e['id'] in desk(u['id'])
    if not owned and amount + amountx + amountfree < e['price'] * (100 - discount_of(u)[0]) // 100:
        return 'error'
    run('UPDATE users SET bank = bank - ?, bankx = bankx - ?, bankfree = bankfree - ? WHERE id = ?',
        amount, amountx, amountfree, u['id'])
    run('INSERT OR IGNORE INTO desk(userid, episodeid) VALUES (?, ?)', u['id'], e['id'])
    run('INSERT INTO sales(userid, episodeid, amount, amountx, amountfree, channel, created_at) '
        'VALUES (?, ?, ?, ?, ?, ?, ?)', u['id'], e['id'], amount, amountx, amountfree, 'coin', now())
    return wallets(u['id'])


@api('balancefreetopup')
def balancefreetopup(p):
    """Free coins only for a reason: an uncollected coin-gift mail or a share bonus (updatefreecoin=1),
    or an uncredited coin coupon claim (no updatefreecoin)."""
    u = user_b(p)
    amount = num(p.get('amount'))
    if not token_ok(p) or u is None or amount <= 0:
        return 'error'
    if p.get('updatefreecoin') == '1':
        mail = q1('SELECT id FROM mails WHERE userid = ? AND giftcoin = ? AND read = 0 AND collected = 0 '
                  'ORDER BY id', u['id'], amount)
        if mail:
            run('UPDATE mails SET collected = 1 WHERE id = ?', mail[0])
        elif not q1("SELECT 1 FROM fbshare WHERE fbshare = 'on' AND coinbonus = ?", amount):
            return 'error'
    else:
        claim = q1('SELECT cl.rowid FROM claims cl JOIN coupons c ON c.ticket = cl.ticket '
                   'WHERE cl.userid = ? AND cl.credited = 0 AND c.coin = ?', u['id'], amount)
        if claim is None:
            return 'error'
        run('UPDATE claims SET credited = 1 WHERE rowid = ?', claim[0])
    run('UPDATE users SET bankfree = bankfree + ? WHERE id = ?', amount, u['id'])
    return str(wallets(u['id'])['bankfree'])


# ---- books ----

def ep_obj(e):
    return {k: e[k] for k in EP_KEYS}


def episode(epid):
    return q1(EP_SQL + 'WHERE e.id = ?', num(epid, -1))


def series_obj(s, total=False):
    o = {k: s[k] for k in SERIES_KEYS}
    if total:
        o['total'] = q1('SELECT COUNT(*) FROM episodes WHERE seriesid = ?', s['id'])[0]
    return o


def slug(title):
    return re.sub(r'\s+', '', title.lower())


@api('book/serie/feature')
def serie_feature(p):
    return rows_or_null(q('SELECT * FROM series WHERE featured = 1 ORDER BY id'), series_obj)


@api('book/serie/listing')
def serie_listing(p):
    if num(p.get('page')) != 0:
        return None
    return rows_or_null(q('SELECT * FROM sections ORDER BY id'), lambda sec: {
        'titleeng': sec['titleeng'], 'titlemm': sec['titlemm'], 'size': sec['size'], 'tag': sec['tag'],
        'series': [series_obj(s, True) for s in q('SELECT s.* FROM section_series x JOIN series s ON s.id = x.seriesid '
                                                   'WHERE x.sectionid = ? ORDER BY x.pos', sec['id'])]})


@api('book/serie/selectbyid')
def serie_selectbyid(p):
    name = p.get('seriename', '').strip()
    s = q1('SELECT * FROM series WHERE titleeng = ? COLLATE NOCASE OR titleeng = ? COLLATE NOCASE',
           name, name.replace('_', ' '))
    return series_obj(s) if s else None


@api('book/episode/byserie')
def episode_byserie(p):
    if p.get('seriesid'):
        where, key = 's.id = ?', num(p['seriesid'], -1)
    else:
        where, key = 's.titleeng = ? COLLATE NOCASE', p.get('series', '')
    return rows_or_null(q(EP_SQL + 'WHERE ' + where + ' ORDER BY e.number LIMIT ? OFFSET ?', key, *page_of(p)), ep_obj)


@api('book/episode/byid')
def episode_byid(p):
    e = episode(p.get('bookid'))
    return [ep_obj(e)] if e else None


@api('book/episode/next')
def episode_next(p):
    e = episode(p.get('bookid'))
    if e is None:
        return None
    return rows_or_null(q(EP_SQL + 'WHERE e.seriesid = ? AND e.number > ? ORDER BY e.number',
                          e['seriesid'], e['number']), ep_obj)


@api('book/episode/mostdownloaded')
def episode_mostdownloaded(p):
    return rows_or_null(q(EP_SQL + 'ORDER BY e.downloads DESC, e.id LIMIT 10'), ep_obj)


@api('book/search')
def book_search(p):
    keyword = p.get('keyword', '').strip()
    if not keyword:
        return None
    like = '%' + keyword + '%'
    return rows_or_null(q(EP_SQL + 'WHERE s.titleeng LIKE ? OR s.titlemm LIKE ? OR e.titleeng LIKE ? '
                          'OR e.titlemm LIKE ? ORDER BY s.id, e.number LIMIT ?', like, like, like, like, PAGE), ep_obj)


@api('book/free')
def book_free(p):
    """The episode of a book-gift mail: it goes on the user's desk."""
    u = user_b(p)
    e = episode(p.get('episodeid'))
    if u is None or e is None or not q1('SELECT 1 FROM mails WHERE userid = ? AND giftbook = ?', u['id'], e['id']):
        return None
    if e['id'] not in desk(u['id']):
        run('INSERT INTO desk(userid, episodeid) VALUES (?, ?)', u['id'], e['id'])
        run('INSERT INTO sales(userid, episodeid, channel, created_at) VALUES (?, ?, ?, ?)', u['id'], e['id'], 'gift', now())
    return [ep_obj(e)]


@api('book/episode/fbshare')
def episode_fbshare(p):
    return {r['context']: {'fbshare': r['fbshare'], 'coinbonus': r['coinbonus']} for r in q('SELECT * FROM fbshare')}


@api('book/rating/select')
def rating_select(p):
    bookid = num(p.get('bookid'), -1)
    if p.get('userid', '0') == '0':
        rows = q('SELECT stars FROM ratings WHERE bookid = ?', bookid)
    else:
        u = user_a(p.get('userid'))
        rows = q('SELECT stars FROM ratings WHERE bookid = ? AND userid = ?', bookid, u['id']) if u else []
    return rows_or_null(rows, lambda r: {'stars': '%.1f' % r['stars']})


@api('book/rating/insert')
def rating_insert(p):
    u = user_a(p.get('userid'))
    e = episode(p.get('bookid'))
    try:
        stars = min(max(float(p.get('stars', '')), 0.0), 5.0)
    except ValueError:
        return 'error'
    if u is None or e is None:
        return 'error'
    run('INSERT OR REPLACE INTO ratings(bookid, userid, stars) VALUES (?, ?, ?)', e['id'], u['id'], stars)
    return 'success'


@api('book/request/downloadlink')
def downloadlink(p):
    e = episode(p.get('epid'))
    if e is None:
        return None
    run('UPDATE episodes SET downloads = downloads + 1 WHERE id = ?', e['id'])
    return '%s/comics/%s/%d/' % (BASE, slug(e['serieseng']), e['number'])


@api('subcribe/sale')
def subcribe_sale(p):
    u = user_a(p.get('userid'))
    e = episode(p.get('episodeid'))
    if e is None or not subscribed(u):
        return 'error'
    run('INSERT INTO sales(userid, episodeid, channel, created_at) VALUES (?, ?, ?, ?)', u['id'], e['id'],
        'subscription', now())
    return 'success'


# ---- book comments ----

@api('commentcount')
def commentcount(p):
    return str(q1('SELECT COUNT(*) FROM comments WHERE bookid = ?', num(p.get('bookid'), -1))[0])


@api('commentselect')
def commentselect(p):
    limit, offset = (3, 0) if p.get('page') == 'none' else page_of(p)
    rows = q('SELECT c.*, u.code FROM comments c JOIN users u ON u.id = c.userid WHERE c.bookid = ? '
             'ORDER BY c.id DESC LIMIT ? OFFSET ?', num(p.get('bookid'), -1), limit, offset)
    return rows_or_null(rows, lambda r: {k: r[k] for k in ('id', 'bookid', 'userid', 'code', 'message', 'date')})


@api('commentinsert')
def commentinsert(p):
    u = user_b(p) or user_by('id', p.get('userid'))
    e = episode(p.get('bookid'))
    if u is None or e is None:
        return 'error'
    run('INSERT INTO comments(bookid, userid, message, date) VALUES (?, ?, ?, ?)', e['id'], u['id'],
        p.get('message', ''), now())
    return 'success'


# ---- mail ----

@api('msgcheck')
def msgcheck(p):
    u = user_a(p.get('userid'))
    count = q1('SELECT COUNT(*) FROM mails WHERE userid = ? AND id > ?', u['id'], num(p.get('mailid')))[0] if u else 0
    return str(count) if count else None


@api('msgload')
def msgload(p):
    u = user_a(p.get('userid'))
    if u is None:
        return None
    rows = q('SELECT * FROM mails WHERE userid = ? ORDER BY id DESC LIMIT ? OFFSET ?', u['id'], *page_of(p))
    return rows_or_null(rows, lambda r: {
        'id': r['id'], 'title': r['title'], 'content': r['content'], 'giftcoin': r['giftcoin'],
        'giftbook': r['giftbook'], 'read': 1 if r['read'] or r['collected'] else 0, 'created_at': r['created_at']})


@api('msgsentid')
def msgsentid(p):
    u = user_b(p)
    if u is None:
        return 'error'
    run('UPDATE users SET mailid = ? WHERE id = ?', num(p.get('mailid')), u['id'])
    return 'success'


@api('msgread')
def msgread(p):
    run('UPDATE mails SET read = 1 WHERE id = ?', num(p.get('mailid'), -1))
    return 'success'


# ---- collectibles ----

ITEM_KEYS = ('id', 'nameeng', 'namemm', 'imgpath', 'desceng', 'descmm', 'price', 'phone')


@api('collectibleload')
def collectibleload(p):
    if num(p.get('page')) != 0:
        return None
    return rows_or_null(q('SELECT * FROM categories ORDER BY id'), lambda r: {k: r[k] for k in ('id', 'nameeng', 'namemm', 'imgpath')})


@api('collectibleitemload')
def collectibleitemload(p):
    rows = q("SELECT i.* FROM items i JOIN categories c ON c.id = i.categoryid "
             "WHERE replace(c.nameeng, '_', ' ') = ? COLLATE NOCASE ORDER BY i.id LIMIT ? OFFSET ?",
             p.get('category', '').replace('_', ' '), *page_of(p))
    return rows_or_null(rows, lambda r: {k: r[k] for k in ITEM_KEYS})


@api('collectibleitembyid')
def collectibleitembyid(p):
    r = q1('SELECT i.*, c.nameeng AS category FROM items i JOIN categories c ON c.id = i.categoryid WHERE i.id = ?',
           num(p.get('id'), -1))
    return [dict({k: r[k] for k in ITEM_KEYS}, category=r['category'])] if r else None


# ---- artist posts ----

def post_obj(r):
    o = {k: r[k] for k in ('id', 'title', 'description', 'userid', 'code', 'view', 'vote', 'imgcount',
                           'updated_at', 'created_at', 'commentcount')}
    o['imglink'] = '%s/posts/%d/' % (BASE, r['id'])
    return o


def post(postid):
    return q1(POST_SQL + 'AND p.id = ?', num(postid, -1))


def post_comments(postid, limit, offset):
    total = q1('SELECT COUNT(*) FROM post_comments WHERE postid = ?', postid)[0]
    rows = q('SELECT c.*, u.code FROM post_comments c JOIN users u ON u.id = c.userid WHERE c.postid = ? '
             'ORDER BY c.id DESC LIMIT ? OFFSET ?', postid, limit, offset)
    return [dict({k: r[k] for k in ('id', 'postid', 'userid', 'code', 'message', 'created_at')},
                 currenttime=now(), total=total) for r in rows]


@api('post/leader/period')
def leader_period(p):
    return setting('leader_period') or None


@api('post/leader/load')
def leader_load(p):
    """The board: the three most voted posts."""
    return rows_or_null([r for r in q(POST_SQL + 'ORDER BY vote DESC, p.id LIMIT 3') if r['vote'] > 0], post_obj)


@api('post/load')
def post_load(p):
    if p.get('userrealid'):
        u = user_by('id', p['userrealid'])
    elif p.get('userid') == 'all':
        return rows_or_null(q(POST_SQL + 'ORDER BY p.id DESC LIMIT ? OFFSET ?', *page_of(p)), post_obj)
    else:
        u = user_a(p.get('userid'))
    if u is None:
        return None
    return rows_or_null(q(POST_SQL + 'AND p.userid = ? ORDER BY p.id DESC LIMIT ? OFFSET ?', u['id'], *page_of(p)), post_obj)


@api('post/comment/load')
def post_comment_load(p):
    """page -1: the latest three, for a row's count and preview."""
    limit, offset = (3, 0) if p.get('page') == '-1' else page_of(p)
    return post_comments(num(p.get('postid'), -1), limit, offset) or None


@api('post/comment/insert')
def post_comment_insert(p):
    u = user_b(p) or user_by('id', p.get('userid'))
    r = post(p.get('postid'))
    if u is None or r is None:
        return 'error'
    run('INSERT INTO post_comments(postid, userid, message, created_at) VALUES (?, ?, ?, ?)', r['id'], u['id'],
        p.get('message', ''), now())
    return 'success'


@api('post/check')
def post_check(p):
    return 'exist' if post(p.get('postid')) else None


@api('post/view')
def post_view(p):
    run('UPDATE posts SET view = view + 1 WHERE id = ? AND deleted = 0', num(p.get('postid'), -1))
    return 'success'


@api('post/view/final')
def post_view_final(p):
    r = post(p.get('postid'))
    if r is None:
        return None
    u = user_a(p.get('userid'))
    voted = u is not None and q1('SELECT 1 FROM votes WHERE postid = ? AND userid = ?', r['id'], u['id'])
    return dict(post_obj(r), comments=post_comments(r['id'], 3, 0), isvoted='voted' if voted else 'none')


@api('post/vote')
def post_vote(p):
    u = user_a(p.get('userid'))
    r = post(p.get('postid'))
    if u is None or r is None:
        return 'error'
    if q1('SELECT 1 FROM votes WHERE postid = ? AND userid = ?', r['id'], u['id']):
        run('DELETE FROM votes WHERE postid = ? AND userid = ?', r['id'], u['id'])
        return 'unvote'
    run('INSERT INTO votes(postid, userid) VALUES (?, ?)', r['id'], u['id'])
    return 'vote'


@api('post/delete')
def post_delete(p):
    r = post(p.get('postid'))
    if not token_ok(p) or r is None:
        return 'error'
    run('UPDATE posts SET deleted = 1, updated_at = ? WHERE id = ?', now(), r['id'])
    return 'deleted'


@api('post/report/policy')
def report_policy(p):
    return rows_or_null(q('SELECT reason FROM report_reasons ORDER BY id'), lambda r: {'reason': r['reason']})


@api('post/report')
def post_report(p):
    u = user_a(p.get('userid'))
    r = q1('SELECT * FROM posts WHERE id = ?', num(p.get('postid'), -1))
    if u is None or r is None:
        return 'error'
    if r['deleted']:
        return 'deleted'
    old = q1('SELECT status FROM reports WHERE postid = ? AND userid = ?', r['id'], u['id'])
    if old:
        return old[0]
    run('INSERT INTO reports(postid, userid, reason) VALUES (?, ?, ?)', r['id'], u['id'], p.get('reason', ''))
    return 'success'


@api('post/search/artist')
def search_artist(p):
    keyword = p.get('keyword', '').strip()
    if not keyword:
        return None
    return rows_or_null(q('SELECT id, code FROM users WHERE code LIKE ? ORDER BY code LIMIT ?', '%' + keyword + '%', PAGE),
                        lambda r: {'id': r['id'], 'code': r['code']})


@api('post/banneduser')
def banneduser(p):
    u = user_a(p.get('userid'))
    return 'banned' if u is None or u['banned'] else 'ok'


@api('post/upload')
def post_upload(p):
    """Creates the post, shown once its last photo arrives; the reply is the upload name prefix.

    The app sends the description "null" when it is blank: it is stored empty, which the feed hides."""
    u = user_a(p.get('userid'))
    count = num(p.get('imgcount'))
    if u is None or u['banned'] or count < 1:
        return 'error'
    cur = run('INSERT INTO posts(userid, title, description, imgcount, created_at, updated_at, ready) '
              'VALUES (?, ?, ?, ?, ?, ?, 0)', u['id'], p.get('title', ''), re.sub(r'^null$', '', p.get('description', '')),
              count, now(), now())
    return '%d/' % cur.lastrowid


def save_image(path, p):
    try:
        data = base64.b64decode(nospace(p.get('image')), validate=True)
    except ValueError:
        return False
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
    return len(data) > 0


@api('user/uploadprofilepic')
def uploadprofilepic(p):
    u = user_a(p.get('userid'))
    if u is None or not save_image(os.path.join(DATA, 'profile', '%d.jpg' % u['id']), p):
        return 'error'
    return 'success'


@api('post/uploadphoto')
def uploadphoto(p):
    u = user_a(p.get('userid'))
    m = re.fullmatch(r'(\d+)/(\d+)(thumb)?', p.get('uploadlink', ''))
    r = m and q1('SELECT * FROM posts WHERE id = ? AND deleted = 0', int(m.group(1)))
    if u is None or not r or r['userid'] != u['id'] or int(m.group(2)) >= r['imgcount']:
        return 'error'
    if not save_image(os.path.join(DATA, 'posts', m.group(1), m.group(2) + (m.group(3) or '') + '.jpg'), p):
        return 'error'
    if not m.group(3) and p.get('last') == '0':
        run('UPDATE posts SET ready = 1 WHERE id = ?', r['id'])
    return 'success'


@api('terms', 'rules')
def terms(p):
    return setting(p['_name']) or None


# ---- payments: settings, manual top-up review, and billing that answers unpaid ----

@api('payment/type')
def payment_type(p):
    return setting('payment_types')


@api('hotline')
def hotline(p):
    return setting('hotline')


@api('payment/telenor/insert', 'payment/mpt/insert')
def topup_insert(p):
    pin = nospace(p.get('code'))
    if not pin:
        return 'error'
    run('INSERT INTO topups(telecom, pin, userid, status, created_at) VALUES (?, ?, ?, ?, ?)',
        p['_name'].split('/')[1], pin, p.get('user_id', ''), 'pending', now())
    return 'success'


@api('payment/easypoints/inquiry')
def easypoints_inquiry(p):
    return {'ResCode': 1, 'TranAmount': 0}


@api('payment/easypoints/confirm', 'reddotpinredeem')
def refused_plain(p):
    return 'error'


@api('reddotpincheck')
def reddot_check(p):
    return {'Response': {'Vouchers': [{'status': '', 'amount': '0.00'}]}}


@api('reddotpinrecord')
def reddot_record(p):
    u = user_b(p)
    return str(u['bank']) if u else '0'


@api('payment/telenor/eventcharge', 'payment/telenor/subscribe', 'subcribe/telenor/check')
def telenor_refused(p):
    return {'status': 'fail', 'msg': REFUSED}


@api('payment/telenor/create')
def telenor_create(p):
    return {'errorMessage': REFUSED, 'links': []}


@api('payment/telenor/check')
def telenor_check(p):
    return {'state': 'FAILED'}


@api('payment/telenor/record', 'subcribe/submittelenor')
def telenor_record(p):
    return None


@api('payment/wavemoney/countdown')
def wave_countdown(p):
    return setting('wavemoney_countdown')


@api('paysbuy/wavemoney_token')
def wave_token(p):
    return 'refused'


@api('paysbuy/wavemoney_payment')
def wave_payment(p):
    return {'success': 'false', 'object': {'error': {'message': REFUSED}}}


@api('payment/wavemoney/record')
def wave_record(p):
    u = user_b(p)
    return dict(wallets(u['id']) if u else {'bank': 0, 'bankx': 0}, promo=0)


# ---- files ----

def series_by_slug(name):
    for s in q('SELECT * FROM series'):
        if slug(s['titleeng']) == name:
            return s
    return None


def episode_art(s, number, kind):
    e = s and q1('SELECT * FROM episodes WHERE seriesid = ? AND number = ?', s['id'], num(number, -1))
    if e is None:
        return None
    return art.png(200, 300 if kind == 'cover' else 200, [art.rgb(s['colorcode'], 0.5 + 0.1 * (e['number'] % 5))])


def read_file(path):
    if os.path.isfile(path):
        with open(path, 'rb') as f:
            return f.read()
    return None


def get_file(path):
    """The bytes served at `path`, or None."""
    parts = path.strip('/').split('/')
    m = re.fullmatch(r'(\d+)(thumb)?\.jpg', parts[-1])
    if parts[:2] == ['img', 'banner'] and len(parts) == 3 and parts[2].endswith('.jpg'):
        s = q1('SELECT * FROM series WHERE id = ?', num(parts[2][:-4], -1))
        return s and art.png(400, 200, [art.rgb(s['colorcode']), art.rgb(s['colorcode'], 0.7)])
    if parts[0] == 'comics' and len(parts) == 3 and parts[2] == 'cover.jpg':
        s = series_by_slug(parts[1])
        return s and art.png(200, 300, [art.rgb(s['colorcode'])])
    if parts[0] == 'comics' and len(parts) == 4:
        s = series_by_slug(parts[1])
        if parts[3] in ('cover.jpg', 'sample.jpg'):
            return episode_art(s, parts[2], parts[3][:-4])
        e = s and q1('SELECT * FROM episodes WHERE seriesid = ? AND number = ?', s['id'], num(parts[2], -1))
        page = num(parts[3][:-4], -1) if parts[3].endswith('.wmk') else -1
        return art.wmk(s['colorcode'], page, e['mm'], e['audio']) if e and 1 <= page <= e['page'] else None
    if parts[:2] == ['img', 'comics'] and len(parts) == 5 and parts[4] == 'cover.jpg':
        s = q1('SELECT * FROM series WHERE lower(titleeng) = ?', parts[2])
        return episode_art(s, parts[3], 'cover')
    if parts[0] == 'profile' and len(parts) == 2:
        return read_file(os.path.join(DATA, 'profile', os.path.basename(parts[1])))
    if parts[0] == 'posts' and len(parts) == 3 and m:
        r = q1('SELECT * FROM posts WHERE id = ?', num(parts[1], -1))
        if r is None or int(m.group(1)) >= r['imgcount']:
            return None
        return (read_file(os.path.join(DATA, 'posts', str(r['id']), parts[2]))
                or art.png(120 if m.group(2) else 400, 120 if m.group(2) else 400,
                           [art.rgb('#%06x' % (r['id'] * 2654435761 % 0xffffff), 0.5 + 0.2 * int(m.group(1)))]))
    if parts[:2] == ['img', 'store'] and len(parts) == 3:
        name = re.sub(r'_1\.jpg$', '.jpg', parts[2])
        if q1('SELECT 1 FROM categories WHERE imgpath = ? UNION SELECT 1 FROM items WHERE imgpath = ?', name, name):
            return art.png(200, 200, [art.rgb('#%06x' % (sum(name.encode()) * 99991 % 0xffffff))])
    if parts[0] == 'video' and len(parts) > 1:
        return art.VIDEO
    return None


def content_type(body):
    if body.startswith(b'\x89PNG'):
        return 'image/png'
    if body.startswith(b'\xff\xd8'):
        return 'image/jpeg'
    if body.startswith(b'PK'):
        return 'application/octet-stream'
    return 'video/mp4'


def to_text(o):
    """Reply body: None is `null`, text as is, JSON with every number as numeric text."""
    def strs(v):
        if isinstance(v, dict):
            return {k: strs(x) for k, x in v.items()}
        if isinstance(v, list):
            return [strs(x) for x in v]
        if v is None:
            return ''
        return str(v) if isinstance(v, (int, float)) else v
    if o is None:
        return 'null'
    return o if isinstance(o, str) else json.dumps(strs(o), separators=(',', ':'))


class Handler(BaseHTTPRequestHandler):
    def parse_request(self):
        # The app may put unencoded spaces in a path (series names): rejoin them.
        words = self.raw_requestline.split()
        if len(words) > 3:
            self.raw_requestline = b' '.join([words[0], b'%20'.join(words[1:-1]), words[-1]]) + b'\r\n'
        return super().parse_request()

    def reply(self, code, body, ctype):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_body(self):
        if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':
            body = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0], 16)
                body += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    return body
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def do_POST(self):
        body = self.read_body().decode('utf-8', 'replace')
        p = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        path = unquote(self.path.split('?')[0])
        name = path[len('/api/'):] if path.startswith('/api/') else path
        f = API.get(name)
        if f is None:
            self.log_message('unknown endpoint %s %r', path, sorted(p))
            result = None
        else:
            p['_name'] = name
            with LOCK:
                try:
                    result = f(p)
                    DB.commit()
                except Exception:
                    DB.rollback()
                    traceback.print_exc()
                    result = 'error'
        self.reply(200, to_text(result).encode('utf-8'), 'text/plain; charset=utf-8')

    def do_GET(self):
        with LOCK:
            body = get_file(unquote(self.path.split('?')[0]))
        if body is None:
            self.reply(404, b'not found', 'text/plain')
        else:
            self.reply(200, body, content_type(body))


def main():
    global DB, PORT, BASE
    PORT = int(os.environ.get('PORT', PORT))
    if '--port' in sys.argv:
        PORT = int(sys.argv[sys.argv.index('--port') + 1])
    BASE = 'http://127.0.0.1:%d' % PORT
    shutil.rmtree(DATA, ignore_errors=True)
    os.makedirs(DATA)
    DB = sqlite3.connect(DB_PATH, check_same_thread=False, timeout=10)
    DB.row_factory = sqlite3.Row
    DB.executescript(SCHEMA)
    with open(os.path.join(HERE, 'seed.sql'), encoding='utf-8') as f:
        DB.executescript(f.read())
    DB.commit()
    server = ThreadingHTTPServer(('127.0.0.1', PORT), Handler)
    print('backend stand-in on %s, database %s' % (BASE, DB_PATH), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
