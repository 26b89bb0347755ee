/*
 * Stand-in for the SDK's backend (accounts, logins, verification codes, binds, the Tomato
 * sign-in pages, role data, gift activities, orders and purchase verification), used by the
 * tests. It is not the real service: every answer is worked out from the request and the
 * in-memory state kept here, which starts empty each time the server is started.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    public static final int PORT = 18765;
    public static final String BASE = "http://localhost:" + PORT + "/";
    private static final Map<String, String> PROVIDERS =
            Map.of("6", "facebook", "8", "google", "10", "twitter", "11", "line", "18", "tomato");
    private static final Set<String> PAGES = Set.of("tomato/login", "tomato/register",
            "tomato/reset_password", "tomato/clause1", "tomato/clause2", "tomato/done",
            "fb/page", "fb/post", "fb/share_page");

    /** The server started last. */
    public static BackendServer current;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();          // uid -> user
    private final Map<String, String[]> sessions = new HashMap<>();         // token -> {uid, openType}
    private final Map<String, String> codes = new HashMap<>();              // email -> usable code
    private final Map<String, String> lastCodes = new HashMap<>();          // email -> last code sent
    private final Map<String, String> cdKeys = new HashMap<>();             // key -> uid
    private final List<String> events = new ArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, JSONArray> activities = new HashMap<>();      // uid/server/role -> list
    private final Map<String, String[]> tomato = new HashMap<>();           // account -> {password, mid}
    private final Map<String, String> tomatoTokens = new HashMap<>();       // mid -> token
    private int nextUid = 100001;
    private int nextOrder = 1000;
    private int nextMid = 5001;

    /** One account; binds maps a provider name to {openId, name}. */
    private static final class User {
        final String uid;
        String userName = "", passwordMd5 = "", email = "", deviceId = "";
        boolean guest;
        final Map<String, String[]> binds = new LinkedHashMap<>();

        User(String uid) {
            this.uid = uid;
        }
    }

    /** A payment order. */
    private static final class Order {
        final String uid, goodsId, productOrderNo;
        String status = "created";

        Order(String uid, String goodsId, String productOrderNo) {
            this.uid = uid;
            this.goodsId = goodsId;
            this.productOrderNo = productOrderNo;
        }
    }

    /** A refused request; answered as {"result":false,"error":{"id","message"}}. */
    private static final class Fail extends Exception {
        final int id;

        Fail(int id, String message) {
            super(message);
            this.id = id;
        }
    }

    /** Form fields of one request; an absent field reads as "". */
    private static final class Form extends HashMap<String, String> {
        String v(String key) {
            String s = get(key);
            return s == null ? "" : s;
        }
    }

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(null);
    }

    /** Starts a server with empty state on localhost:PORT (stopping the previous one). */
    public static BackendServer start() {
        if (current != null) {
            current.stop();
        }
        try {
            BackendServer s = new BackendServer();
            s.server.start();
            current = s;
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        if (current == this) {
            current = null;
        }
    }

    /** The last verification code sent to email, or null. */
    public synchronized String lastCode(String email) {
        return lastCodes.get(email);
    }

    /** "created" or "paid", or null for an unknown order. */
    public synchronized String orderStatus(String orderNo) {
        Order o = orders.get(orderNo);
        return o == null ? null : o.status;
    }

    /** The evtParams of recorded data events that carry this uid. */
    public synchronized List<String> events(String uid) {
        List<String> out = new ArrayList<>();
        for (String e : events) {
            try {
                if (uid.equals(new JSONObject(e).optString("uid", null))) {
                    out.add(e);
                }
            } catch (JSONException ignored) {
                // not JSON: carries no uid
            }
        }
        return out;
    }

    // ---- request handling ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        boolean ok = false;
        try {
            if (PAGES.contains(path)) {
                ok = page(ex, path, form(ex));
                return;
            }
            Object data = null;
            Fail fail = null;
            try {
                data = api(path, form(ex));
            } catch (Fail f) {
                fail = f;
            } catch (Exception e) {
                fail = new Fail(500, String.valueOf(e));
            }
            ok = fail == null;
            JSONObject reply = new JSONObject().put("result", ok);
            if (ok) {
                reply.put("data", data);
            } else {
                reply.put("error", new JSONObject().put("id", fail.id).put("message", fail.getMessage()));
            }
            send(ex, fail != null && fail.id == 404 ? 404 : 200, "application/json; charset=utf-8", reply.toString());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            System.out.println("[backend] " + path + " -> " + ok);
            ex.close();
        }
    }

    /** The query string and url-encoded body fields of a request. */
    private static Form form(HttpExchange ex) throws IOException {
        Form f = new Form();
        String query = ex.getRequestURI().getRawQuery();
        String all = (query == null ? "" : query) + "&" + new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String pair : all.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                f.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return f;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers one API call with its data, or throws Fail. */
    private Object api(String path, Form f) throws Exception {
        switch (path) {
            case "product/init":
                failIf(f.v("productCode").isEmpty(), 100, "缺少產品代碼");
                return new JSONObject().put("userAgreement", agreement(f.v("productCode")));
            case "user/agreement":
                return new JSONObject().put("agreement", agreement(f.v("productCode")));
            case "user/verifyToken": {
                String[] s = sessions.get(f.v("authToken"));
                failIf(s == null || !users.containsKey(s[0]), 101, "登入已失效，請重新登入");
                return loginData(users.get(s[0]), f.v("authToken"), s[1]);
            }
            case "user/loginRandom":
                failIf(f.v("deviceId").isEmpty(), 102, "缺少裝置代碼");
                return login(guest(f.v("deviceId"), true), "1");
            case "user/checkRegVisitor": {
                User g = guest(f.v("deviceId"), false);
                return new JSONObject().put("deviceId", f.v("deviceId"))
                        .put("hasVisitor", g != null).put("uid", g == null ? "" : g.uid);
            }
            case "user/login": {
                User u = byAccount(f.v("username"));
                failIf(u == null || !u.passwordMd5.equals(f.v("password")), 103, "帳號或密碼錯誤");
                return login(u, "1");
            }
            case "user/register": {
                String name = f.v("username");
                failIf(name.isEmpty(), 106, "請輸入帳號");
                failIf(byAccount(name) != null, 107, "帳號已存在");
                if (!f.v("vcode").isEmpty()) {
                    checkCode(name, f.v("vcode"));
                }
                User u = newUser(name);
                u.passwordMd5 = f.v("password");
                u.email = name.contains("@") ? name : "";
                return login(u, "1");
            }
            case "user/sendVerifyCode":
                return sendCode(f.v("email"), f.v("sendType"));
            case "user/resetPassword": {
                String email = f.v("email");
                checkCode(email, f.v("code"));
                User u = byAccount(email);
                failIf(u == null, 109, "此電子郵件未綁定帳號");
                u.passwordMd5 = f.v("newPassword");
                codes.remove(email);
                return login(u, "1");
            }
            case "user/bindGuestEmail": {
                String email = f.v("email");
                checkCode(email, f.v("code"));
                User u = user(f.v("uid"));
                failIf(!u.guest, 111, "此帳號不是遊客帳號");
                User other = byAccount(email);
                failIf(other != null && other != u, 112, "此電子郵件已被其他帳號使用");
                u.email = email;
                u.userName = email;
                u.passwordMd5 = f.v("password");
                u.guest = false;
                return login(u, "1");
            }
            case "user/thirdLogin":
                return thirdLogin(f);
            case "user/thirdBind": {
                String[] s = sessions.get(f.v("authToken"));
                failIf(s == null || !s[0].equals(f.v("uid")), 101, "登入已失效，請重新登入");
                bind(f);
                return loginData(users.get(s[0]), f.v("authToken"), s[1]);
            }
            case "user/bindThird":
                return bind(f);
            case "user/unbindThird": {
                User u = user(f.v("uid"));
                String provider = provider(f.v("openType"));
                failIf(!u.binds.containsKey(provider), 117, "尚未綁定");
                u.binds.remove(provider);
                return bindInfo(u);
            }
            case "user/cdKey": {
                User u = user(f.v("uid"));
                String key;
                do {
                    key = randomKey();
                } while (cdKeys.containsKey(key));
                cdKeys.put(key, u.uid);
                return new JSONObject().put("cdkey", key);
            }
            case "user/loginByKey": {
                String uid = cdKeys.get(f.v("cdkey"));
                failIf(uid == null || !users.containsKey(uid), 118, "序號無效");
                return login(users.get(uid), "1");
            }
            case "user/info": {
                User u = user(f.v("uid"));
                return new JSONObject().put("uid", u.uid).put("userName", u.userName).put("email", u.email);
            }
            case "user/modifyPassword": {
                User u = user(f.v("uid"));
                failIf(!u.passwordMd5.equals(f.v("oldPassword")), 119, "舊密碼錯誤");
                u.passwordMd5 = f.v("newPassword");
                return new JSONObject();
            }
            case "data/event":
                failIf(f.v("evtParams").isEmpty(), 120, "缺少事件資料");
                events.add(f.v("evtParams"));
                return new JSONObject().put("count", events.size());
            case "pay/createOrder": {
                User u = user(f.v("uid"));
                failIf(f.v("goodsId").isEmpty(), 201, "缺少商品代碼");
                String orderNo = "QG" + nextOrder++;
                orders.put(orderNo, new Order(u.uid, f.v("goodsId"), f.v("productOrderNo")));
                return new JSONObject().put("orderNo", orderNo).put("productOrderNo", f.v("productOrderNo"));
            }
            case "pay/verifyGooglePlay":
                return verifyPurchase(f.v("orderNum"), f.v("purchaseData"), f.v("signature"));
            case "fb/actInit":
                return activities(f);
            case "fb/like": {
                JSONArray list = activities(f);
                JSONObject a = findActivity(list, "like", f.v("edgeType"), f.v("fburl"));
                failIf(a == null, 401, "找不到活動");
                a.put("finished", true);
                return list;
            }
            case "fb/share": {
                JSONArray list = activities(f);
                JSONObject a = findActivity(list, "share", null, f.v("fburl"));
                failIf(a == null, 401, "找不到活動");
                failIf(!f.v("shareStatus").equals("1"), 402, "分享未完成");
                a.put("finished", true);
                return list;
            }
            case "fb/claim":
                return claim(f);
            default:
                throw new Fail(404, "未知的請求：" + path);
        }
    }

    /** Refuses the request with id and message when cond holds. */
    private static void failIf(boolean cond, int id, String message) throws Fail {
        if (cond) {
            throw new Fail(id, message);
        }
    }

    // ---- accounts ----

    private static String agreement(String productCode) {
        return "《" + productCode + " 使用者協議》歡迎使用 " + productCode
                + " 的遊戲服務。使用本服務前，請詳閱並同意本協議及隱私權政策；開始遊戲即表示您已同意。";
    }

    private User user(String uid) throws Fail {
        User u = users.get(uid);
        failIf(u == null, 104, "用戶不存在");
        return u;
    }

    /** The user whose userName or email is name, or null. */
    private User byAccount(String name) {
        for (User u : users.values()) {
            if (!name.isEmpty() && (name.equals(u.userName) || name.equals(u.email))) {
                return u;
            }
        }
        return null;
    }

    /** The guest user of a device, created when create is set and there is none. */
    private User guest(String deviceId, boolean create) {
        for (User u : users.values()) {
            if (u.guest && u.deviceId.equals(deviceId)) {
                return u;
            }
        }
        if (!create) {
            return null;
        }
        User u = newUser("");
        u.userName = "guest" + u.uid;
        u.guest = true;
        u.deviceId = deviceId;
        return u;
    }

    private User newUser(String name) {
        User u = new User(String.valueOf(nextUid++));
        u.userName = name;
        users.put(u.uid, u);
        return u;
    }

    /** Issues a new token for u and answers its login data. */
    private JSONObject login(User u, String openType) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new String[] {u.uid, openType});
        return loginData(u, token, openType);
    }

    private JSONObject loginData(User u, String token, String openType) throws JSONException {
        JSONObject data = new JSONObject().put("uid", u.uid).put("userName", u.userName)
                .put("displayUid", u.uid).put("token", token)
                .put("fbUid", openId(u, "facebook")).put("googleUid", openId(u, "google"))
                .put("openType", openType).put("isTrash", false).put("isGuest", u.guest)
                .put("bindInfo", bindInfo(u));
        return new JSONObject().put("authToken", token).put("userData", data);
    }

    private static String openId(User u, String provider) {
        String[] b = u.binds.get(provider);
        return b == null ? "" : b[0];
    }

    /** Bound provider -> account name, plus the email; Tomato binds are not shown. */
    private static JSONObject bindInfo(User u) throws JSONException {
        JSONObject info = new JSONObject();
        for (Map.Entry<String, String[]> b : u.binds.entrySet()) {
            if (!b.getKey().equals("tomato")) {
                info.put(b.getKey(), b.getValue()[1]);
            }
        }
        if (!u.email.isEmpty()) {
            info.put("email", u.email);
        }
        return info;
    }

    private JSONObject sendCode(String email, String sendType) throws Exception {
        failIf(!email.contains("@") || !email.contains("."), 108, "電子郵件格式不正確");
        failIf(sendType.equals("2") && byAccount(email) == null, 109, "此電子郵件未綁定帳號");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(email, code);
        lastCodes.put(email, code);
        System.out.println("[backend] verify code for " + email + ": " + code);
        return new JSONObject().put("expires_in", "300");
    }

    private void checkCode(String email, String code) throws Fail {
        failIf(code.isEmpty() || !code.equals(codes.get(email)), 105, "驗證碼錯誤");
    }

    private String randomKey() {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(letters.charAt(random.nextInt(letters.length())));
        }
        return sb.toString();
    }

    // ---- third-party accounts ----

    private static String provider(String openType) throws Fail {
        String p = PROVIDERS.get(openType);
        failIf(p == null, 110, "不支援的登入方式");
        return p;
    }

    private User boundTo(String provider, String openId) {
        for (User u : users.values()) {
            if (openId.equals(openId(u, provider))) {
                return u;
            }
        }
        return null;
    }

    private JSONObject thirdLogin(Form f) throws Exception {
        String provider = provider(f.v("openType")), openId = f.v("userOpenId"), token = f.v("access_token");
        failIf(openId.isEmpty(), 113, "缺少第三方帳號");
        boolean tomatoOk = !token.isEmpty() && token.equals(tomatoTokens.get(openId));
        failIf(provider.equals("tomato") && !tomatoOk, 114, "Tomato 登入驗證失敗");
        failIf(token.isEmpty(), 114, "第三方登入驗證失敗");
        User u = boundTo(provider, openId);
        if (u == null) {
            String name = f.v("otherAccountName");
            u = newUser(name.isEmpty() ? provider + "_" + openId : name);
            u.binds.put(provider, new String[] {openId, name.isEmpty() ? openId : name});
        }
        return login(u, f.v("openType"));
    }

    private JSONObject bind(Form f) throws Exception {
        User u = user(f.v("uid"));
        String provider = provider(f.v("openType")), openId = f.v("userOpenId");
        failIf(openId.isEmpty(), 113, "缺少第三方帳號");
        User owner = boundTo(provider, openId);
        failIf(owner != null && owner != u, 115, "此帳號已綁定其他用戶");
        failIf(u.binds.containsKey(provider), 116, "已綁定其他帳號");
        String name = f.v("otherAccountName");
        u.binds.put(provider, new String[] {openId, name.isEmpty() ? openId : name});
        return bindInfo(u);
    }

    // ---- orders ----

    private JSONObject verifyPurchase(String orderNo, String purchaseData, String signature) throws Exception {
        Order order = orders.get(orderNo);
        failIf(order == null, 301, "訂單不存在");
        String text;
        try {
            text = new String(Base64.getDecoder().decode(purchaseData), UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail(302, "購買資料格式錯誤");
        }
        failIf(!signature.equals(sha256(text)), 303, "購買簽名驗證失敗");
        JSONObject p;
        try {
            p = new JSONObject(text);
        } catch (JSONException e) {
            throw new Fail(302, "購買資料格式錯誤");
        }
        failIf(!orderNo.equals(p.optString("developerPayload")), 304, "購買資料與訂單不符");
        failIf(!order.goodsId.equals(p.optString("productId")), 305, "商品與訂單不符");
        failIf(p.optInt("purchaseState", -1) != 0, 306, "購買未完成");
        failIf(order.status.equals("paid"), 307, "訂單已完成");
        order.status = "paid";
        return new JSONObject().put("orderNo", orderNo).put("productId", order.goodsId)
                .put("productOrderNo", order.productOrderNo);
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---- gift activities ----

    /** The activities of a uid + server + role, created on first use. */
    private JSONArray activities(Form f) throws Exception {
        user(f.v("uid"));
        String key = f.v("uid") + "\n" + f.v("serverInfo") + "\n" + f.v("roleInfo");
        JSONArray list = activities.get(key);
        if (list == null) {
            list = new JSONArray()
                    .put(activity("like_page", "like", "按讚粉絲專頁", "page", "fb/page", "鑽石 x100"))
                    .put(activity("like_post", "like", "按讚活動貼文", "post", "fb/post", "金幣 x5000"))
                    .put(activity("share_game", "share", "分享遊戲", "share", "fb/share_page", "體力 x50"));
            activities.put(key, list);
        }
        return list;
    }

    private static JSONObject activity(String actId, String type, String title, String edgeType,
            String page, String reward) throws JSONException {
        return new JSONObject().put("actId", actId).put("type", type).put("title", title)
                .put("subtitle", "獎勵：" + reward).put("fburl", BASE + page).put("edgeType", edgeType)
                .put("reward", reward).put("finished", false).put("claimed", false);
    }

    /** The activity of a type with that fburl (and edgeType, unless null), or null. */
    private static JSONObject findActivity(JSONArray list, String type, String edgeType, String fburl)
            throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            if (a.getString("type").equals(type) && a.getString("fburl").equals(fburl)
                    && (edgeType == null || a.getString("edgeType").equals(edgeType))) {
                return a;
            }
        }
        return null;
    }

    private JSONArray claim(Form f) throws Exception {
        JSONArray list = activities(f);
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            if (a.getString("actId").equals(f.v("actId"))) {
                failIf(!a.getBoolean("finished"), 403, "尚未完成活動");
                failIf(a.getBoolean("claimed"), 405, "禮包已領取");
                a.put("claimed", true);
                return list;
            }
        }
        throw new Fail(401, "找不到活動");
    }

    // ---- HTML pages ----

    /** Serves a page; answers whether the request did what it asked. */
    private boolean page(HttpExchange ex, String path, Form f) throws IOException {
        boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
        String account = f.v("account"), password = f.v("password");
        switch (path) {
            case "tomato/login": {
                if (!post) {
                    return html(ex, "Tomato 會員登入", loginForm(""), true);
                }
                String[] a = tomato.get(account);
                if (a == null || !a[0].equals(password)) {
                    return html(ex, "Tomato 會員登入", loginForm("帳號或密碼錯誤"), false);
                }
                return redirect(ex, a[1]);
            }
            case "tomato/register": {
                String error = account.isEmpty() ? "請輸入帳號" : tomato.containsKey(account) ? "帳號已存在"
                        : password.isEmpty() ? "請輸入密碼" : null;
                if (!post || error != null) {
                    return html(ex, "註冊 Tomato 會員", form(path, "註冊", post ? error : ""), !post);
                }
                String mid = "T" + nextMid++;
                tomato.put(account, new String[] {password, mid});
                return redirect(ex, mid);
            }
            case "tomato/reset_password": {
                String[] a = tomato.get(account);
                String error = a == null ? "查無此帳號" : password.isEmpty() ? "請輸入新密碼" : null;
                if (!post || error != null) {
                    return html(ex, "重設密碼", form(path, "重設密碼", post ? error : ""), !post);
                }
                a[0] = password;
                return html(ex, "重設密碼", "<p>密碼已重設</p><p><a href=\"" + BASE + "tomato/login\">返回登入</a></p>", true);
            }
            case "tomato/clause1":
                return html(ex, "會員條款", "<p>使用 Tomato 會員服務即表示您同意遵守本會員條款。</p>", true);
            case "tomato/clause2":
                return html(ex, "隱私權與個資保護政策", "<p>我們僅為提供服務之目的蒐集及使用您的個人資料。</p>", true);
            case "tomato/done":
                return html(ex, "登入完成", "<p>登入完成，請返回遊戲。</p>", true);
            case "fb/page":
                return html(ex, "粉絲專頁", "<p>歡迎來到遊戲粉絲專頁。</p>", true);
            case "fb/post":
                return html(ex, "活動貼文", "<p>按讚本貼文即可領取活動禮包。</p>", true);
            default:
                return html(ex, "分享遊戲", "<p>邀請朋友一起來玩吧！</p>", true);
        }
    }

    private static String loginForm(String error) {
        return form("tomato/login", "登入", error) + "<p><a href=\"" + BASE + "tomato/register\">註冊會員</a> | "
                + "<a href=\"" + BASE + "tomato/reset_password\">忘記密碼</a></p><p><a href=\"" + BASE
                + "tomato/clause1\">會員條款</a> | <a href=\"" + BASE + "tomato/clause2\">隱私權與個資保護政策</a></p>";
    }

    private static String form(String path, String button, String error) {
        return (error.isEmpty() ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + BASE + path + "\">"
                + "<p><label>帳號 <input name=\"account\"></label></p>"
                + "<p><label>密碼 <input name=\"password\" type=\"password\"></label></p>"
                + "<p><button type=\"submit\">" + button + "</button></p></form>";
    }

    private static boolean html(HttpExchange ex, String title, String body, boolean ok) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
        return ok;
    }

    /** Issues a Tomato token for mid and sends the browser to the done page. */
    private boolean redirect(HttpExchange ex, String mid) throws IOException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tomatoTokens.put(mid, token);
        ex.getResponseHeaders().set("Location", BASE + "tomato/done?mid=" + mid + "&token=" + token);
        ex.sendResponseHeaders(302, -1);
        return true;
    }
}
