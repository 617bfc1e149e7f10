// Stand-in for the web panel backend: a small loopback HTTP server that answers the web panel API
// the app calls (accounts, plans, coupons, orders, payments, invitations, subscription, app
// version). All state lives in memory and starts from the seed data file; nothing is canned.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the panel API on a loopback port by sending every request through dispatch, which merges
 * query and form-body parameters into one map, picks the route (any path under /pay/ goes to
 * payPage) and, for routes marked signed-in, resolves the user from the authorization header token
 * or the session cookie. The handler then runs under the single lock that guards all users,
 * orders, coupons, codes and commission rows. A result that is not Raw is wrapped as {"data": ...}
 * JSON, a Refusal becomes its own status and body, and any other exception becomes a 500; each
 * answer's path and status is appended to seen. Orders move from pending (0) to cancelled (2) or
 * to paid (3) through complete, which checkout calls for a zero total and markPaid calls
 * otherwise; complete sets the buyer's plan, traffic and expiry and credits the inviter's
 * commission.
 */
public class PanelServer {
    static final String SESSION_COOKIE = "v2board_session"; // the name the app's cookie jar reads
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final long GB = 1024L * 1024L * 1024L;
    static final Map<String, Integer> PERIOD_DAYS = Map.of("month_price", 30, "quarter_price", 90,
            "half_year_price", 180, "year_price", 365, "two_year_price", 730, "three_year_price", 1095,
            "onetime_price", 0, "reset_price", -1);

    // ---- state (guarded by lock) ----
    static final class User {
        int id; String email, password, uuid, token; Integer planId; Integer inviteUserId;
        long transferEnable, u, d, expiredAt, balance, commissionBalance, createdAt;
    }
    static final class Order {
        int id, userId, planId, status, commissionStatus; String period, tradeNo;
        long total, discount, commission, createdAt, updatedAt; Integer couponId, inviteUserId; Long paidAt;
    }
    record InviteCode(int id, int userId, String code, long createdAt) {}
    record CommissionRow(int id, int inviterId, long orderAmount, long getAmount, String tradeNo, long createdAt) {}

    private final Object lock = new Object();
    private final JsonObject seed;
    private final List<JsonObject> plans = new ArrayList<>(), coupons = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<InviteCode> inviteCodes = new ArrayList<>();
    private final List<CommissionRow> commissionRows = new ArrayList<>();
    private final Map<String, User> authTokens = new HashMap<>(), sessions = new HashMap<>();
    private int orderSeq, tradeSeq;
    private final SecureRandom random = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService pool;
    private final Map<String, Route> routes = new HashMap<>();
    /** The requests answered, in order, as "path status" (what a test reads of what the app sent). */
    public final List<String> seen = new CopyOnWriteArrayList<>();

    // ---- plumbing ----
    interface Handler { Object handle(Req r) throws Exception; }
    record Route(boolean signedIn, Handler handler) {}
    record Raw(int status, String contentType, byte[] body) {}
    static final class Req {
        final HttpExchange ex; final Map<String, String> p; User user; String setCookie;
        Req(HttpExchange ex, Map<String, String> p) { this.ex = ex; this.p = p; }
        String get(String k) { return p.get(k); }
    }
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final transient Object body;
        Refusal(int status, Object body) { super(String.valueOf(body)); this.status = status; this.body = body; }
        Refusal(String message) { this(400, obj("message", message)); }
    }

    public PanelServer(int port) { this(port, "stubs/backend/panel-data.json"); }

    public PanelServer(int port, String dataPath) {
        try (Reader in = Files.newBufferedReader(Path.of(dataPath), StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(in, JsonObject.class);
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the backend stand-in: " + e, e);
        }
        seed.getAsJsonArray("plans").forEach(e -> plans.add(e.getAsJsonObject()));
        seed.getAsJsonArray("coupons").forEach(e -> coupons.add(e.getAsJsonObject().deepCopy()));
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "panel-stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::dispatch);
        registerRoutes();
    }

    public void start() { server.start(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }
    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        PanelServer s = args.length > 1 ? new PanelServer(port, args[1]) : new PanelServer(port);
        s.start();
        System.out.println(s.baseUrl());
    }

    /** Test-only (no HTTP path reaches it): completes a pending order as if the payment came in. */
    public boolean markPaid(String tradeNo) {
        synchronized (lock) {
            Order o = orders.stream().filter(x -> x.tradeNo.equals(tradeNo)).findFirst().orElse(null);
            if (o == null || (o.status != 0 && o.status != 1)) return false;
            complete(o);
            return true;
        }
    }

    private void dispatch(HttpExchange ex) {
        Raw out; String setCookie = null;
        try {
            String path = ex.getRequestURI().getRawPath();
            Req r = new Req(ex, params(ex));
            Route route = path.startsWith("/pay/") ? new Route(false, this::payPage) : routes.get(path);
            if (route == null) {
                out = json(404, obj("message", "Not Found"));
            } else {
                synchronized (lock) {
                    if (route.signedIn() && (r.user = signedIn(ex)) == null)
                        throw new Refusal(403, obj("message", "未登录或登陆已过期"));
                    Object res = route.handler().handle(r);
                    out = res instanceof Raw raw ? raw : json(200, obj("data", res));
                    setCookie = r.setCookie;
                }
            }
        } catch (Refusal e) {
            out = json(e.status, e.body);
        } catch (Exception e) {
            out = json(500, obj("message", "服务器错误: " + e.getMessage()));
        }
        try {
            seen.add(ex.getRequestURI().getRawPath() + " " + out.status());
            if (setCookie != null) ex.getResponseHeaders().add("Set-Cookie", setCookie);
            ex.getResponseHeaders().set("Content-Type", out.contentType());
            ex.sendResponseHeaders(out.status(), out.body().length == 0 ? -1 : out.body().length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out.body()); }
        } catch (IOException ignored) {
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        try (InputStream in = ex.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private User signedIn(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("authorization");
        if (auth != null && authTokens.containsKey(auth)) return authTokens.get(auth);
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        return null;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    static Raw json(int status, Object body) {
        return new Raw(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
    static Raw text(String type, String body) { return new Raw(200, type, body.getBytes(StandardCharsets.UTF_8)); }
    static Long num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsLong();
    }
    static long now() { return System.currentTimeMillis() / 1000; }
    private String hex(int bytes) {
        byte[] b = new byte[bytes]; random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
    private static int intParam(Req r, String k) {
        try { return Integer.parseInt(r.get(k)); } catch (Exception e) { return -1; }
    }

    // ---- routes ----
    private void api(String path, boolean signedIn, Handler h) { routes.put("/api/v1/" + path, new Route(signedIn, h)); }

    private void registerRoutes() {
        api("passport/auth/register", false, this::register);
        api("passport/auth/login", false, this::login);
        api("user/info", true, r -> userInfo(r.user));
        api("user/getSubscribe", true, r -> subscribeInfo(r.user));
        api("client/subscribe", false, this::clientSubscribe);
        api("user/checkUpdate", true, this::checkUpdate);
        api("user/plan/fetch", true, this::planFetch);
        api("user/coupon/check", true, r -> couponView(checkCoupon(r.get("code"), intParam(r, "plan_id"), null)));
        api("user/order/save", true, this::orderSave);
        api("user/order/fetch", true, r -> orders.stream().filter(o -> o.userId == r.user.id)
                .sorted(Comparator.comparingInt((Order o) -> o.id).reversed()).map(this::orderView).toList());
        api("user/order/details", true, r -> orderView(ownOrder(r)));
        api("user/order/cancel", true, this::orderCancel);
        api("user/order/getPaymentMethod", true, r -> seed.getAsJsonArray("payment_methods"));
        api("user/order/checkout", true, this::checkout);
        api("user/invite/fetch", true, this::inviteFetch);
        api("user/invite/save", true, this::inviteSave);
        api("user/invite/details", true, r -> commissionRows.stream().filter(c -> c.inviterId() == r.user.id)
                .map(c -> obj("id", c.id(), "order_amount", c.orderAmount(), "get_amount", c.getAmount(),
                        "trade_no", c.tradeNo(), "created_at", c.createdAt())).toList());
        routes.put("/app/version.json", new Route(false, r -> json(200, obj("data", obj(
                "versionCode", version().get("versionCode").getAsInt(),
                "updateAddress", baseUrl() + "/download/app.apk",
                "versionIntroduction", version().get("versionIntroduction").getAsString(),
                "forcedFlag", version().get("forcedFlag").getAsInt(),
                "baseUrl", baseUrl())))));
        routes.put("/download/app.apk", new Route(false, r -> new Raw(200, "application/vnd.android.package-archive",
                "placeholder package served by the web panel backend stand-in\n".getBytes(StandardCharsets.UTF_8))));
    }

    private JsonObject version() { return seed.getAsJsonObject("app_version"); }

    // ---- passport ----
    private Object register(Req r) {
        String email = r.get("email"), password = r.get("password"), invite = r.get("invite_code");
        if (email == null || !email.contains("@")) throw new Refusal("邮箱格式不正确");
        if (password == null || password.length() < 8)
            throw new Refusal(422, obj("message", "密码必须大于8个字符", "errors", obj("password", List.of("密码必须大于8个字符"))));
        if (users.stream().anyMatch(u -> u.email.equalsIgnoreCase(email))) throw new Refusal("邮箱已在数据库中存在");
        Integer inviter = null;
        if (invite != null && !invite.isEmpty()) {
            // a code that no user holds (the app sends a placeholder when the field is empty) links no one
            inviter = inviteCodes.stream().filter(c -> c.code().equals(invite)).map(InviteCode::userId).findFirst()
                    .orElse(null);
        }
        User u = new User();
        u.id = users.size() + 1; u.email = email; u.password = password; u.inviteUserId = inviter;
        u.uuid = UUID.randomUUID().toString(); u.token = hex(16); u.createdAt = now();
        users.add(u);
        return signIn(r, u);
    }

    private Object login(Req r) {
        String email = r.get("email"), password = r.get("password");
        User u = users.stream().filter(x -> x.email.equalsIgnoreCase(String.valueOf(email))).findFirst().orElse(null);
        if (u == null || !u.password.equals(password)) throw new Refusal("邮箱或密码错误");
        return signIn(r, u);
    }

    private Object signIn(Req r, User u) {
        String session = hex(20), auth = hex(24);
        sessions.put(session, u);
        authTokens.put(auth, u);
        r.setCookie = SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly";
        return obj("token", u.token, "is_admin", 0, "is_staff", false, "auth_data", auth);
    }

    // ---- user ----
    private static boolean hasValidPlan(User u) { return u.planId != null && (u.expiredAt == 0 || u.expiredAt > now()); }

    private Object userInfo(User u) {
        return obj("email", u.email, "is_verified", hasValidPlan(u) ? 1 : 0, "transfer_enable", u.transferEnable,
                "u", u.u, "d", u.d, "expired_at", u.expiredAt, "plan_id", u.planId, "balance", u.balance,
                "commission_balance", u.commissionBalance, "uuid", u.uuid);
    }

    private Object subscribeInfo(User u) {
        return obj("email", u.email, "plan", u.planId == null ? null : plan(u.planId), "plan_id", u.planId,
                "u", u.u, "d", u.d, "transfer_enable", u.transferEnable, "expired_at", u.expiredAt, "reset_day", null,
                "subscribe_url", baseUrl() + "/api/v1/client/subscribe?token=" + u.token, "token", u.token,
                "balance", u.balance);
    }

    private Object clientSubscribe(Req r) {
        String token = r.get("token");
        User u = users.stream().filter(x -> x.token.equals(token)).findFirst()
                .orElseThrow(() -> new Refusal(403, obj("message", "token is error")));
        List<JsonObject> servers = new ArrayList<>();
        if (hasValidPlan(u)) seed.getAsJsonArray("servers").forEach(e -> servers.add(e.getAsJsonObject()));
        // with no flag, the client's User-Agent names the format (a core's client holds "clash")
        String flag = String.valueOf(r.get("flag") != null ? r.get("flag") : r.ex.getRequestHeaders().getFirst("User-Agent")).toLowerCase();
        return text("text/plain; charset=utf-8", Subscription.render(flag, servers, u.uuid));
    }

    private Object checkUpdate(Req r) {
        int code = version().get("versionCode").getAsInt();
        return obj("need_update", code > intParam(r, "version_code") ? 1 : 0,
                "version_number", version().get("versionNumber").getAsString(),
                "version_describe", version().get("versionIntroduction").getAsString(),
                "down_url", baseUrl() + "/download/app.apk");
    }

    // ---- plans and coupons ----
    private JsonObject plan(int id) {
        return plans.stream().filter(p -> p.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    private Object planFetch(Req r) {
        if (r.get("id") != null) {
            JsonObject p = plan(intParam(r, "id"));
            if (p == null) throw new Refusal("该订阅不存在");
            return p;
        }
        return plans.stream().filter(p -> p.get("show").getAsInt() == 1)
                .sorted(Comparator.comparingInt(p -> p.get("sort").getAsInt())).toList();
    }

    /** Returns the usable coupon or refuses; period is null when the caller does not know it yet. */
    private JsonObject checkCoupon(String code, int planId, String period) {
        JsonObject c = coupons.stream().filter(x -> x.get("code").getAsString().equals(code)).findFirst()
                .orElseThrow(() -> new Refusal("优惠券无效"));
        Long left = num(c, "limit_use");
        if (left != null && left <= 0) throw new Refusal("优惠券已无可用次数");
        if (now() < num(c, "started_at")) throw new Refusal("优惠券还未到可用时间");
        if (now() > num(c, "ended_at")) throw new Refusal("优惠券已过期");
        JsonElement ids = c.get("limit_plan_ids");
        if (ids != null && !ids.isJsonNull() && !ids.getAsJsonArray().contains(GSON.toJsonTree(String.valueOf(planId))))
            throw new Refusal("该订阅无法使用此优惠码");
        JsonElement periods = c.get("limit_period");
        if (period != null && periods != null && !periods.isJsonNull() && !periods.getAsJsonArray().contains(GSON.toJsonTree(period)))
            throw new Refusal("该订阅周期无法使用此优惠码");
        return c;
    }

    private Object couponView(JsonObject c) {
        JsonElement ids = c.get("limit_plan_ids");
        return obj("id", num(c, "id"), "name", c.get("name").getAsString(), "code", c.get("code").getAsString(),
                "type", num(c, "type"), "value", num(c, "value"), "limit_use", num(c, "limit_use"),
                "limit_plan_ids", ids == null || ids.isJsonNull() ? List.of() : ids, "limit_period", c.get("limit_period"),
                "started_at", num(c, "started_at"), "ended_at", num(c, "ended_at"), "show", 1,
                "created_at", num(c, "started_at"), "updated_at", num(c, "started_at"), "limit_use_with_user", null);
    }

    // ---- orders ----
    private Object orderSave(Req r) {
        User u = r.user;
        if (orders.stream().anyMatch(o -> o.userId == u.id && o.status == 0))
            throw new Refusal("您有未付款或开通中的订单，请稍后再试或将其取消");
        JsonObject p = plan(intParam(r, "plan_id"));
        if (p == null) throw new Refusal("该订阅不存在");
        String period = r.get("period");
        Long price = period != null && PERIOD_DAYS.containsKey(period) ? num(p, period) : null;
        if (price == null) throw new Refusal("该订阅周期无法进行购买");
        if (period.equals("reset_price") && !(hasValidPlan(u) && u.planId == p.get("id").getAsInt()))
            throw new Refusal("订阅已过期或无有效订阅，无法购买重置包");
        JsonObject coupon = null; long discount = 0;
        String code = r.get("coupon_code");
        if (code != null && !code.isEmpty()) {
            coupon = checkCoupon(code, p.get("id").getAsInt(), period);
            long value = num(coupon, "value");
            discount = Math.min(price, num(coupon, "type") == 1 ? value : price * value / 100);
            Long left = num(coupon, "limit_use");
            if (left != null) coupon.addProperty("limit_use", left - 1);
        }
        Order o = new Order();
        o.id = ++orderSeq; o.userId = u.id; o.planId = p.get("id").getAsInt(); o.period = period;
        o.tradeNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", ++tradeSeq);
        o.total = price - discount; o.discount = discount; o.inviteUserId = u.inviteUserId;
        o.couponId = coupon == null ? null : num(coupon, "id").intValue();
        o.createdAt = o.updatedAt = now();
        orders.add(o);
        return o.tradeNo;
    }

    private Order ownOrder(Req r) {
        String tradeNo = r.get("trade_no");
        return orders.stream().filter(o -> o.tradeNo.equals(tradeNo) && o.userId == r.user.id).findFirst()
                .orElseThrow(() -> new Refusal("订单不存在"));
    }

    private Object orderView(Order o) {
        return obj("id", o.id, "user_id", o.userId, "plan_id", o.planId, "plan", plan(o.planId), "period", o.period,
                "trade_no", o.tradeNo, "total_amount", o.total, "discount_amount", o.discount, "balance_amount", 0,
                "surplus_amount", 0, "refund_amount", null, "status", o.status, "type", 1,
                "commission_status", o.commissionStatus, "commission_balance", o.commission,
                "actual_commission_balance", null, "callback_no", null, "coupon_id", o.couponId,
                "invite_user_id", o.inviteUserId, "paid_at", o.paidAt, "payment_id", null,
                "surplus_order_ids", List.of(), "surplus_orders", List.of(), "try_out_plan_id", 0,
                "created_at", o.createdAt, "updated_at", o.updatedAt);
    }

    private Object orderCancel(Req r) {
        String tradeNo = r.get("trade_no");
        Order o = orders.stream().filter(x -> x.tradeNo.equals(tradeNo) && x.userId == r.user.id && x.status == 0)
                .findFirst().orElseThrow(() -> new Refusal("只可以取消待支付订单"));
        o.status = 2; o.updatedAt = now();
        return true;
    }

    private Object checkout(Req r) {
        Order o = ownOrder(r);
        if (o.status != 0) throw new Refusal("订单已支付或已取消");
        int method = intParam(r, "method");
        boolean known = false;
        for (JsonElement m : seed.getAsJsonArray("payment_methods")) known |= m.getAsJsonObject().get("id").getAsInt() == method;
        if (!known) throw new Refusal("支付方式不可用");
        if (o.total == 0) {
            complete(o);
            return json(200, obj("type", -1, "data", "true"));
        }
        return json(200, obj("type", 1, "data", baseUrl() + "/pay/" + o.tradeNo));
    }

    /** The billing stand-in's pay page: shows the order and its state; it never marks anything paid. */
    private Object payPage(Req r) {
        String tradeNo = r.ex.getRequestURI().getPath().substring("/pay/".length());
        Order o = orders.stream().filter(x -> x.tradeNo.equals(tradeNo)).findFirst().orElse(null);
        if (o == null) return new Raw(404, "text/html; charset=utf-8", "<p>订单不存在</p>".getBytes(StandardCharsets.UTF_8));
        String state = o.status == 3 ? "已支付" : o.status == 2 ? "已取消" : "未支付";
        return text("text/html; charset=utf-8", "<!doctype html><html><head><meta charset=\"utf-8\"><title>支付</title></head><body>"
                + "<h1>订单 " + o.tradeNo + "</h1><p>金额: " + String.format("%.2f", o.total / 100.0) + "</p>"
                + "<p>状态: " + state + "</p></body></html>");
    }

    private void complete(Order o) {
        long t = now();
        o.status = 3; o.paidAt = t; o.updatedAt = t;
        User u = users.get(o.userId - 1);
        JsonObject p = plan(o.planId);
        u.planId = o.planId;
        u.transferEnable = num(p, "transfer_enable") * GB;
        int days = PERIOD_DAYS.get(o.period);
        if (days < 0) u.u = u.d = 0; // a reset pack: the used traffic starts again, the expiry stays
        else u.expiredAt = days == 0 ? 0 : Math.max(u.expiredAt, t) + days * 86400L;
        if (o.inviteUserId != null) {
            long get = o.total * rate() / 100;
            if (get > 0) {
                commissionRows.add(new CommissionRow(commissionRows.size() + 1, o.inviteUserId, o.total, get, o.tradeNo, t));
                users.get(o.inviteUserId - 1).commissionBalance += get;
                o.commission = get; o.commissionStatus = 2;
            }
        }
    }

    // ---- invitations ----
    private int rate() { return seed.get("commission_rate").getAsInt(); }

    /* stat layout: [0] invited users, [1] valid commission total (hundredths), [2] commission pending
       (hundredths; commission of invitees' unpaid orders), [3] commission_rate percent,
       [4] available commission balance / earnings (hundredths). */
    private Object inviteFetch(Req r) {
        User u = r.user;
        long invited = users.stream().filter(x -> x.inviteUserId != null && x.inviteUserId == u.id).count();
        long valid = commissionRows.stream().filter(c -> c.inviterId() == u.id).mapToLong(CommissionRow::getAmount).sum();
        long pending = orders.stream().filter(o -> o.inviteUserId != null && o.inviteUserId == u.id && (o.status == 0 || o.status == 1))
                .mapToLong(o -> o.total * rate() / 100).sum();
        List<Object> codes = inviteCodes.stream().filter(c -> c.userId() == u.id).map(c -> (Object) obj("id", c.id(),
                "user_id", c.userId(), "code", c.code(), "status", 0, "pv", 0, "created_at", c.createdAt(),
                "updated_at", c.createdAt())).toList();
        return obj("codes", codes, "stat", List.of(invited, valid, pending, (long) rate(), u.commissionBalance));
    }

    private Object inviteSave(Req r) {
        long mine = inviteCodes.stream().filter(c -> c.userId() == r.user.id).count();
        if (mine >= seed.get("invite_code_limit").getAsInt()) throw new Refusal("已达到创建数量上限");
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        String code = "";
        while (code.isEmpty() || isInviteCode(code)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
            code = sb.toString();
        }
        inviteCodes.add(new InviteCode(inviteCodes.size() + 1, r.user.id, code, now()));
        return true;
    }

    private boolean isInviteCode(String code) { return inviteCodes.stream().anyMatch(c -> c.code().equals(code)); }
}
