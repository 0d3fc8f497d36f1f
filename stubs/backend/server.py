#!/usr/bin/env python3
"""Stand-in for the app's server, which can't be had here: serves on loopback only the
endpoints the app calls, doing the real work on its own in-memory state.

Python 3 standard library only. Usage: python3 stubs/backend/server.py [--port N]
    [--prices MONTHLY,YEARLY,LIFETIME] [--latest-version X.Y.Z] [--force-update]
Prints "LISTENING <port>" as its first stdout line, then serves until killed.
State (users, SMS counts, links, orders) lives in memory and is lost on exit.
It grants Pro on its own to no one: Alipay orders stay unpaid and post links await review. Only a user
that a test marked through POST /test/activity-grant gets the promotion's 7 days for a first link.
"""
import argparse
import hashlib
import io
import json
import re
import threading
import zipfile
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlencode, urlsplit

MONTHLY_LIMIT = 30
PLANS = ("monthly", "yearly", "lifetime")
XHS_HOSTS = ("xiaohongshu.com", "xhslink.com")
FMT = "%Y-%m-%d %H:%M:%S"
WX_FIELDS = ("openid", "nickname", "sex", "province", "city", "country", "headimgurl", "unionid")


def fmt(dt):
    return dt.strftime(FMT) if dt else None


def month_key():
    return datetime.now().strftime("%Y-%m")


def version_tuple(v):
    """"2.0" == "2.0.0" < "2.0.10"; each dotted part counts by its first run of digits."""
    parts = []
    for part in str(v).strip().split("."):
        digits = re.search(r"\d+", part)
        parts.append(int(digits.group()) if digits else 0)
    while parts and parts[-1] == 0:
        parts.pop()
    return tuple(parts)


class HttpError(Exception):
    """Raised by a handler to answer with args (status, json body)."""


def fail(status, message, **extra):
    raise HttpError(status, dict({"success": False, "message": message}, **extra))


def ok(data=None, message=None):
    return {"success": True, "message": message, "data": data}


class State:
    def __init__(self, prices, latest_version, force_update):
        self.lock = threading.Lock()
        self.prices = dict(zip(PLANS, prices))
        self.latest_version, self.force_update, self.port = latest_version, force_update, 0
        self.users, self.by_openid = {}, {}  # userId -> user; openid -> userId
        self.sms = {}                         # (userId, "yyyy-MM") -> used count this month
        self.links, self.orders = [], {}      # accepted links; orderId -> order
        self.grant_marked = set()             # userIds a test let the promotion's grant apply to
        self.seq = {"user": 0, "link": 0, "order": 0}

    def next(self, kind):
        self.seq[kind] += 1
        return self.seq[kind]

    def login(self, info):
        """Find or create the user by openid, record the login; caller holds the lock."""
        uid = self.by_openid.get(info["openid"])
        is_new = uid is None
        if is_new:
            n = self.next("user")
            uid = self.by_openid[info["openid"]] = "wx_%d" % n
            self.users[uid] = {"userId": uid, "databaseId": n, "loginCount": 0,
                               "lastLoginDate": None, "wechatUserInfo": {}, "plan": None,
                               "start": None, "end": None, "activationMethod": None, "links": 0}
        user, n = self.users[uid], self.users[uid]["databaseId"]
        merged = dict(user["wechatUserInfo"], **{k: v for k, v in info.items() if v is not None})
        for k, default in (("nickname", "微信用户%d" % n), ("sex", 0), ("province", ""),
                           ("city", ""), ("country", ""), ("headimgurl", ""), ("unionid", None)):
            merged.setdefault(k, default)
        user.update(wechatUserInfo=merged, loginCount=user["loginCount"] + 1,
                    lastLoginDate=datetime.now())
        return user, is_new

    def is_pro(self, user, now=None):
        """A plan counts only until its end date (lifetime: end None)."""
        return bool(user and user["plan"]) and (
            user["end"] is None or user["end"] > (now or datetime.now()))

    def login_answer(self, user, is_new):
        return {"userId": user["userId"], "isNewUser": is_new,
                "loginCount": user["loginCount"], "wechatUserInfo": user["wechatUserInfo"],
                "isSubscribed": self.is_pro(user), "databaseId": user["databaseId"]}

    def resolve(self, uid):
        """The app names a WeChat user by userId or by openid."""
        return self.by_openid.get(uid, uid)

    def sms_used(self, uid):
        return self.sms.get((uid, month_key()), 0)


def str_field(body, name):
    v = body.get(name)
    return v.strip() if isinstance(v, str) else ""


# --- handlers: (state, path match, body) -> (status, json or bytes[, content type]) -----

def h_code_login(st, m, body):
    code = str_field(body, "wechatCode")
    if not code:
        fail(400, "缺少微信授权码")
    openid = "openid_" + hashlib.sha1(code.encode("utf-8")).hexdigest()[:12]
    with st.lock:
        user, is_new = st.login({"openid": openid})
        return 200, ok(st.login_answer(user, is_new), "登录成功")


def h_wechat_login(st, m, body):
    info = body.get("wechatUserInfo")
    if not isinstance(info, dict) or not str(info.get("openid") or "").strip():
        fail(400, "缺少微信用户信息")
    info = {k: info.get(k) for k in WX_FIELDS}
    info["openid"] = str(info["openid"]).strip()
    with st.lock:
        user, is_new = st.login(info)
        return 200, ok(st.login_answer(user, is_new), "登录成功")


def h_user_by_wechat(st, m, body):
    with st.lock:
        uid = st.by_openid.get(unquote(m.group(1)))
        if uid is None:
            fail(404, "用户不存在")
        u = st.users[uid]
        return 200, ok({"userId": uid, "loginType": "wechat", "loginCount": u["loginCount"],
                        "lastLoginDate": fmt(u["lastLoginDate"]),
                        "wechatUserInfo": u["wechatUserInfo"]})


def h_subscription(st, m, body):
    with st.lock:
        uid = st.resolve(unquote(m.group(1)))
        u = st.users.get(uid)
        pro = st.is_pro(u)  # an expired grant reads as FREE
        remaining = MONTHLY_LIMIT if pro else max(0, MONTHLY_LIMIT - st.sms_used(uid))
        return 200, ok({
            "userId": uid, "isProMember": pro,
            "currentPlan": u["plan"] if pro else None,
            "subscriptionStartDate": fmt(u["start"]) if pro else None,
            "subscriptionEndDate": fmt(u["end"]) if pro else None,
            "remainingSmsCount": remaining, "currentMonth": month_key(),
            "loginType": "wechat" if u else None,
            "wechatUserInfo": u["wechatUserInfo"] if u else None,
            "activationMethod": u["activationMethod"] if pro else None})


def h_sms_count(st, m, body):
    with st.lock:
        used = st.sms_used(st.resolve(unquote(m.group(1))))
        return 200, {"success": True, "remainingSmsCount": max(0, MONTHLY_LIMIT - used),
                     "usedSmsCount": used, "monthlyLimit": MONTHLY_LIMIT,
                     "currentMonth": month_key()}


def h_sms_consume(st, m, body):
    uid = str_field(body, "userId")
    if not uid:
        fail(400, "缺少用户ID", error="缺少用户ID")
    with st.lock:
        uid = st.resolve(uid)
        if st.is_pro(st.users.get(uid)):
            return 200, {"success": True, "remainingSmsCount": MONTHLY_LIMIT,
                         "message": "Pro 用户不限次数"}
        key = (uid, month_key())
        used = st.sms.get(key, 0)
        if used >= MONTHLY_LIMIT:
            return 200, {"success": False, "remainingSmsCount": 0,
                         "error": "本月免费次数已用完",
                         "message": "本月 %d 次免费次数已用完" % MONTHLY_LIMIT}
        st.sms[key] = used + 1
        return 200, {"success": True, "remainingSmsCount": MONTHLY_LIMIT - used - 1}


def h_pricing(st, m, body):
    with st.lock:
        p = st.prices
        return 200, ok({"monthlyPrice": p["monthly"], "yearlyPrice": p["yearly"],
                        "lifetimePrice": p["lifetime"]})


def h_post_link(st, m, body):
    uid, text = str_field(body, "userId"), str_field(body, "link")
    if not text:
        fail(400, "链接不能为空")
    found = re.search(r"https?://[^\s，。！]+", text, re.I)  # share text may wrap the URL
    link = found.group() if found else text
    host = (urlsplit(link).hostname or "").lower() if found else ""
    if not any(host == h or host.endswith("." + h) for h in XHS_HOSTS):
        fail(400, "请提交小红书笔记链接（xiaohongshu.com / xhslink.com）")
    with st.lock:
        uid = st.resolve(uid)
        u = st.users.get(uid)
        if u is None:
            fail(404, "用户不存在")
        now, link_id, first = datetime.now(), st.next("link"), u["links"] == 0
        st.links.append({"id": link_id, "userId": uid, "link": link, "source": body.get("source"),
                         "platform": body.get("platform"), "createdAt": now})
        u["links"] += 1
        if first and uid in st.grant_marked and not st.is_pro(u, now):
            u.update(plan="weekly", start=now, end=now + timedelta(days=7),
                     activationMethod="activity")
            return 200, ok({"id": link_id, "grantedPro": True, "expirationDate": fmt(u["end"])},
                           "链接提交成功，已开通 7 天 Pro")
        end = fmt(u["end"]) if st.is_pro(u, now) else None
        return 200, ok({"id": link_id, "grantedPro": False, "expirationDate": end},
                       "链接提交成功")


def h_test_activity_grant(st, m, body):
    """Test-only: lets the first-link grant apply to one user; the app never calls it."""
    uid = str_field(body, "userId")
    if not uid:
        fail(400, "缺少用户ID")
    with st.lock:
        uid = st.resolve(uid)
        if uid not in st.users:
            fail(404, "用户不存在")
        st.grant_marked.add(uid)
        return 200, ok({"userId": uid})


def apk_name(version):
    return "pickupcode-%s.apk" % version


def h_version_check(st, m, body):
    current = str_field(body, "currentVersion")
    if not current:
        fail(400, "缺少当前版本号")
    with st.lock:
        latest, force, port = st.latest_version, st.force_update, st.port
    has_update = version_tuple(latest) > version_tuple(current)
    notes = "版本 %s 更新内容：\n1. 取件码识别更准确\n2. 修复已知问题，提升稳定性\n（当前版本 %s）" % (
        latest, current)
    return 200, ok({"hasUpdate": has_update, "latestVersion": latest,
                    "downloadUrl": "http://127.0.0.1:%d/downloads/%s" % (port, apk_name(latest)),
                    "isForceUpdate": bool(force and has_update),
                    "updateTitle": "发现新版本 %s" % latest if has_update else "已是最新版本",
                    "releaseNotes": notes})


def h_download(st, m, body):
    with st.lock:
        latest = st.latest_version
    if unquote(m.group(1)) != apk_name(latest):
        fail(404, "Not found")
    buf = io.BytesIO()  # a small zip standing in for the APK of the latest version
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nVersion: %s\n" % latest)
        z.writestr("assets/version.txt", latest + "\n")
    return 200, buf.getvalue(), "application/vnd.android.package-archive"


def h_create_order(st, m, body):
    uid, ptype = str_field(body, "userId"), str_field(body, "productType")
    if not uid:
        fail(400, "缺少用户ID", errorCode="INVALID_PARAMS")
    if ptype not in PLANS:
        fail(400, "不支持的商品类型", errorCode="INVALID_PRODUCT_TYPE")
    price = body.get("price")
    if isinstance(price, bool) or not isinstance(price, (int, float)):
        fail(400, "缺少价格", errorCode="INVALID_PARAMS")
    with st.lock:
        current = st.prices[ptype]
        if abs(float(price) - current) > 0.005:
            fail(400, "价格已变更", errorCode="PRICE_CHANGED", currentPrice=current)
        now = datetime.now()
        order_id = "ORD%s%04d" % (now.strftime("%Y%m%d%H%M%S"), st.next("order"))
        order = st.orders[order_id] = {
            "orderId": order_id, "userId": uid, "productType": ptype, "price": current,
            "status": "WAIT_BUYER_PAY", "createdAt": fmt(now), "paidAt": None,
            "deviceId": body.get("deviceId"), "appVersion": body.get("appVersion")}
    biz = json.dumps({"out_trade_no": order_id, "total_amount": "%.2f" % current,
                      "subject": "取件码 Pro（%s）" % ptype, "product_code": "QUICK_MSECURE_PAY",
                      "passback_params": uid}, ensure_ascii=False, separators=(",", ":"))
    order_info = urlencode([("app_id", "stub"), ("method", "alipay.trade.app.pay"),
                            ("charset", "utf-8"), ("timestamp", order["createdAt"]),
                            ("version", "1.0"), ("biz_content", biz)])
    return 200, {"success": True, "orderInfo": order_info, "orderId": order_id,
                 "message": "订单创建成功"}


def h_verify(st, m, body):
    order_id = str_field(body, "orderId")
    if not order_id:
        fail(400, "缺少订单号", errorCode="INVALID_PARAMS")
    with st.lock:
        order = st.orders.get(order_id)
        if order is None:
            fail(404, "订单不存在", errorCode="ORDER_NOT_FOUND")
        uid = str_field(body, "userId")
        if uid and uid != order["userId"]:
            fail(400, "订单与用户不匹配", errorCode="ORDER_MISMATCH")
        # No payment ever reaches this stand-in, so orders never leave WAIT_BUYER_PAY.
        fail(400, "订单未支付", errorCode="NOT_PAID", orderStatus=order["status"])


def h_order_status(st, m, body):
    with st.lock:
        o = st.orders.get(unquote(m.group(1)))
        if o is None:
            fail(404, "订单不存在", errorCode="ORDER_NOT_FOUND")
        return 200, {"success": True, "data": {k: o[k] for k in (
            "orderId", "status", "productType", "price", "createdAt", "paidAt")}}


ROUTES = [
    ("GET", r"/health", lambda st, m, body: (200, {"success": True})),
    ("POST", r"/wechat-code-login", h_code_login),
    ("POST", r"/wechat-login", h_wechat_login),
    ("GET", r"/user-by-wechat/([^/]+)", h_user_by_wechat),
    ("GET", r"/user-subscription/([^/]+)", h_subscription),
    ("POST", r"/user-sms-count/consume", h_sms_consume),
    ("GET", r"/user-sms-count/([^/]+)", h_sms_count),
    ("GET", r"/api/pricing/config", h_pricing),
    ("POST", r"/user-post-link", h_post_link),
    ("POST", r"/test/activity-grant", h_test_activity_grant),
    ("POST", r"/app/version-check", h_version_check),
    ("GET", r"/downloads/([^/]+)", h_download),
    ("POST", r"/api/alipay/create-order", h_create_order),
    ("POST", r"/api/alipay/verify-payment", h_verify),
    ("GET", r"/api/alipay/order-status/([^/]+)", h_order_status),
]
ROUTES = [(meth, re.compile(pat + r"/?$"), fn) for meth, pat, fn in ROUTES]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, payload, ctype="application/json; charset=utf-8"):
        data = payload if isinstance(payload, bytes) else json.dumps(
            payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        for k, v in (("Content-Type", ctype), ("Content-Length", str(len(data)))):
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def parse_body(self, raw):
        try:
            body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
        except (ValueError, UnicodeDecodeError):
            fail(400, "请求体不是有效的 JSON")
        if not isinstance(body, dict):
            fail(400, "请求体必须是 JSON 对象")
        return body

    def dispatch(self):
        path = urlsplit(self.path).path
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""  # always drain (keep-alive)
        try:
            for meth, rx, fn in ROUTES:
                m = rx.match(path)
                if m and meth == ("GET" if self.command == "HEAD" else self.command):
                    body = self.parse_body(raw) if meth == "POST" else {}
                    return self.send(*fn(self.server.state, m, body))
            fail(404, "Not found")
        except HttpError as e:
            self.send(*e.args)
        except Exception as e:  # keep serving; report the fault to the client
            self.log_error("internal error: %r", e)
            self.send(500, {"success": False, "message": "服务器内部错误"})

    do_GET = do_POST = do_HEAD = do_PUT = do_DELETE = dispatch


class Server(ThreadingHTTPServer):
    request_queue_size = 128  # the default backlog of 5 resets connections under bursts


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=0, help="0 = pick a free port")
    ap.add_argument("--prices", default="6.0,48.0,98.0", help="monthly,yearly,lifetime")
    ap.add_argument("--latest-version", default="2.0.0")
    ap.add_argument("--force-update", action="store_true")
    args = ap.parse_args()
    try:
        prices = [float(x) for x in args.prices.split(",")]
    except ValueError:
        prices = []
    if len(prices) != 3:
        ap.error("--prices needs three numbers: monthly,yearly,lifetime")
    server = Server(("127.0.0.1", args.port), Handler)
    server.state = State(prices, args.latest_version, args.force_update)
    server.state.port = server.server_address[1]
    print("LISTENING %d" % server.state.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        server.server_close()


if __name__ == "__main__":
    main()
