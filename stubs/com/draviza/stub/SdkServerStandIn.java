/*
 * Stand-in for the SDK's account/payment server (a game's server, reached through ApiEndpoints)
 * and for the Aliyun OSS bucket the feedback photos go to. It is not a rebuild of either: it is a
 * small HTTP server on this machine that answers each request the SDK's code makes, in the code's
 * own reply shape ({"code", "desc", "data"}), from what it was sent and keeps in memory. It also
 * stands in for the SMS and mail gateway: every verification code it "sends" is printed.
 *
 * Reply codes the client code itself names: 0 success, 2 wrong account or password / account
 * exists, 510004 unknown account (the client registers it), 510008 order refused, 510018 binding
 * taken. The other 5100xx codes below are this stand-in's own; the client shows their desc.
 */
package com.draviza.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SdkServerStandIn {

    public static final int CODE_OK = 0;
    public static final int CODE_ACCOUNT_OR_PASSWORD = 2;
    public static final int CODE_PARAM = 510001;
    public static final int CODE_SIGN = 510002;
    public static final int CODE_TOKEN = 510003;
    public static final int CODE_UNKNOWN_ACCOUNT = 510004;
    public static final int CODE_VERIFY_CODE = 510005;
    public static final int CODE_NOT_FOUND = 510006;
    public static final int CODE_STATE = 510007;
    public static final int CODE_ORDER_REFUSED = 510008;
    public static final int CODE_PAYMENT_MISMATCH = 510009;
    public static final int CODE_NOT_MATCH = 510010;
    public static final int CODE_BINDING_TAKEN = 510018;

    /** Account name shown on replies posted by whoever plays the manager. */
    public static final String MANAGER_ACCOUNT = "manager";
    private static final long CODE_VALID_MS = 10 * 60 * 1000L;

    private final Map<String, Object> clientConfig;
    private final List<String> expPackages;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    private long nextUserId = 10001;
    private long nextComplaintId = 1;
    private long nextReplyId = 1;
    private long nextOrderSeq = 1;

    /** "openType:account" -> identity. */
    private final Map<String, Identity> identities = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    /** access token -> session; refresh token -> session. */
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> refreshSessions = new HashMap<>();
    /** target (phone number or email) -> pending code. */
    private final Map<String, PendingCode> pendingCodes = new HashMap<>();
    /** target -> last code (or temporary password) sent to it. */
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<Long, JSONObject> complaints = new LinkedHashMap<>();
    private final Map<Long, JSONObject> replies = new LinkedHashMap<>();
    /** OSS access key id -> security token, as handed out by filesToken. */
    private final Map<String, String> stsCredentials = new HashMap<>();
    private final Map<String, byte[]> ossObjects = new LinkedHashMap<>();
    private final String managerToken;
    private JSONObject lastRole;
    private JSONObject lastPackageReport;

    private static class Identity {
        String openType;
        String account;
        String passwordMd5;
        String userId;
        boolean created;
    }

    private static class User {
        String id;
        String nickName = "";
        String email = "";
        String mobile = "";
        String gameId = "";
    }

    private static class Session {
        String accessToken;
        String refreshToken;
        String userId;
        String openType;
        String account;
    }

    private static class PendingCode {
        String code;
        long expiresAt;
    }

    /**
     * @param clientConfig what GET /system/client/configure serves as "data", key by key, whatever
     *                     its "type" query: the keys DraviZaSdk reads (windowEnable, bhmtUrl,
     *                     fbAppFansUrl, fbWebFansUrl, gameManualUrl, faqUrl, userProtocolUrl,
     *                     personalProtocolUrl) and those BbgSocialActivity reads for "share"
     *                     (shareContentUrl, shareTag, shareQuote); null serves an empty object.
     * @param expPackages  the package names GET /users/exppackages serves; null serves none.
     */
    public SdkServerStandIn(Map<String, Object> clientConfig, List<String> expPackages) {
        this.clientConfig = clientConfig == null ? new HashMap<String, Object>() : clientConfig;
        this.expPackages = expPackages == null ? new ArrayList<String>() : expPackages;
        this.managerToken = newToken();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, reply(500, "server error: " + e, null));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        System.out.println("[server stand-in] listening on " + getBaseUrl());
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The API base URL, e.g. "http://127.0.0.1:PORT/v1" (ApiEndpoints appends "/users/..."). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    /**
     * The OSS endpoint to give the OSS client. A host name, not an IP address: with an IP address
     * endpoint the OSS SDK 2.9.5 sets its Host header from ClientConfiguration.getIpWithHeader(),
     * which is null unless set. With a host name it PUTs to http://localhost:PORT/<objectKey>.
     */
    public String getOssEndpoint() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- test accessors

    /** Last verification code (or reset-mail temporary password) sent to a phone number or email. */
    public synchronized String getLastCode(String phoneOrEmail) {
        return lastCodes.get(phoneOrEmail);
    }

    /** Copies of the orders, oldest first (orderNum, userId, productId, cpOrderNum, status, payment fields...). */
    public synchronized List<JSONObject> getOrders() {
        return copies(orders.values());
    }

    /** Copies of the complaints, oldest first (id, userId, type, content, picUrl, status, unreadReply...). */
    public synchronized List<JSONObject> getComplaints() {
        return copies(complaints.values());
    }

    /** Copies of the replies, oldest first (id, questionId, content, fromUser, star...). */
    public synchronized List<JSONObject> getReplies() {
        return copies(replies.values());
    }

    /** The last role data a user sent to /users/roles (with "userId" added), or null. */
    public synchronized JSONObject getLastRole() {
        return copy(lastRole);
    }

    /** The last installed-package report (with "userId" when its token was known), or null. */
    public synchronized JSONObject getLastPackageReport() {
        return copy(lastPackageReport);
    }

    /** The user behind an open type and account (id, nickName, email, mobile), or null. */
    public synchronized JSONObject getUser(String openType, String account) {
        Identity identity = identities.get(openType + ":" + account);
        return identity == null ? null : userInfo(users.get(identity.userId));
    }

    /** The objects uploaded through the OSS stand-in, by object key. */
    public synchronized Map<String, byte[]> getOssObjects() {
        return new LinkedHashMap<>(ossObjects);
    }

    /**
     * Posts a manager's reply the way the client posts a reply (POST /complaints/replications,
     * fromUser 1), with the manager's token. Returns the server's JSON reply.
     */
    public JSONObject postManagerReply(long questionId, String content) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("questionId", String.valueOf(questionId));
        body.put("content", content);
        body.put("fromUser", "1");
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + "/complaints/replications").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("accessToken", managerToken);
        connection.setRequestProperty("sign", expectedSign(hourStamp(0), null));
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream();
        String text = new String(readAll(in), "UTF-8");
        connection.disconnect();
        return new JSONObject(text);
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void dispatch(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] raw = readAll(ex.getRequestBody());
        if (!path.startsWith("/v1/")) {
            if ("PUT".equals(method)) {
                ossPut(ex, path, raw);
            } else {
                send(ex, 404, reply(404, "no such path: " + path, null));
            }
            return;
        }
        String p = path.substring(3);
        JSONObject in = parseParams(ex, raw);
        JSONObject out = route(ex, method, p, in);
        if (out == null) {
            out = reply(404, "no such path: " + method + " " + p, null);
            System.out.println("[server stand-in] " + method + " " + p + " -> 404");
            send(ex, 404, out);
            return;
        }
        int code = out.optInt("code");
        System.out.println("[server stand-in] " + method + " " + p + " -> " + code + " " + out.optString("desc"));
        send(ex, code == CODE_TOKEN ? 401 : 200, out);
    }

    private JSONObject route(HttpExchange ex, String method, String p, JSONObject in) throws Exception {
        if (!signValid(ex.getRequestHeaders())) {
            return reply(CODE_SIGN, "sign mismatch", null);
        }
        // Open calls: no token needed.
        if ("POST".equals(method) && "/users/login".equals(p)) return login(in);
        if ("POST".equals(method) && "/users/register".equals(p)) return register(in, ex.getRequestHeaders());
        if ("GET".equals(method) && "/users/refresh_token".equals(p)) return refresh(ex.getRequestHeaders().getFirst("refreshToken"));
        if ("/users/ciphercodes/retrieves".equals(p) && ("POST".equals(method) || "GET".equals(method))) return mailNewPassword(in);
        if ("POST".equals(method) && "/users/mobiles/retrieves".equals(p)) return resetByPhone(in);
        if ("POST".equals(method) && p.startsWith("/users/mobiles/")) return sendSmsCode(p.substring("/users/mobiles/".length()), in);
        if ("GET".equals(method) && "/users/exppackages".equals(p)) return reply(CODE_OK, "ok", new JSONArray(expPackages));
        if ("POST".equals(method) && "/users/exppackages/report".equals(p)) return packageReport(ex, in);
        if ("GET".equals(method) && "/system/client/configure".equals(p)) return reply(CODE_OK, "ok", new JSONObject(clientConfig));
        String token = ex.getRequestHeaders().getFirst("accessToken");
        if ("POST".equals(method) && "/complaints/replications".equals(p) && managerToken.equals(token)) return addReply(null, in);

        // Calls that need an access token this server issued.
        Session s = token == null ? null : sessions.get(token);
        if (s == null) {
            if (!isKnownPath(p)) return null;
            return reply(CODE_TOKEN, "accessToken not issued by this server", null);
        }
        User user = users.get(s.userId);
        if ("POST".equals(method) && "/users/ciphercodes".equals(p)) return changePassword(user, in);
        if ("PUT".equals(method) && p.startsWith("/users/mobiles/")) return bindPhone(user, p.substring("/users/mobiles/".length()), in);
        if ("POST".equals(method) && p.startsWith("/users/emails/") && p.endsWith("/verifications")) {
            return sendMailCode(p.substring("/users/emails/".length(), p.length() - "/verifications".length()));
        }
        if ("POST".equals(method) && "/users/emails".equals(p)) return bindEmail(user, in);
        if ("POST".equals(method) && "/users/accounts".equals(p)) return bindAccount(s, user, in);
        if ("POST".equals(method) && "/users/roles".equals(p)) return role(user, in);
        if ("GET".equals(method) && "/system/client/filesToken".equals(p)) return filesToken();
        if ("POST".equals(method) && "/orders".equals(p)) return createOrder(user, in, ex.getRequestHeaders());
        if ("POST".equals(method) && p.endsWith("/payments") && (p.startsWith("/orders/") || p.startsWith("/ordersTest/"))) {
            String orderNum = p.substring(p.indexOf('/', 1) + 1, p.length() - "/payments".length());
            return verifyPayment(user, orderNum, in);
        }
        if ("POST".equals(method) && "/complaints".equals(p)) return createComplaint(user, in, ex.getRequestHeaders());
        if ("GET".equals(method) && "/complaints".equals(p)) return listComplaints(user, in);
        if ("POST".equals(method) && "/complaints/replications".equals(p)) return addReply(user, in);
        if ("GET".equals(method) && p.startsWith("/complaints/replications/")) return listReplies(user, idAfter(p, "/complaints/replications/"));
        if ("PUT".equals(method) && p.startsWith("/complaints/replications/")) return rateReply(user, idAfter(p, "/complaints/replications/"), in);
        if ("POST".equals(method) && p.startsWith("/complaints/")) return closeComplaint(user, idAfter(p, "/complaints/"));
        if ("DELETE".equals(method) && p.startsWith("/complaints/")) return deleteComplaint(user, idAfter(p, "/complaints/"));
        return null;
    }

    private static boolean isKnownPath(String p) {
        return p.startsWith("/users/") || p.startsWith("/orders") || p.startsWith("/complaints")
                || p.startsWith("/system/client/");
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject login(JSONObject in) throws JSONException {
        String openType = in.optString("openType");
        String account = in.optString("account");
        if (openType.isEmpty() || account.isEmpty()) return reply(CODE_PARAM, "openType and account are required", null);
        Identity identity = identities.get(openType + ":" + account);
        if ("DRAVIZA".equals(openType)) {
            if (identity == null || !in.optString("password").equalsIgnoreCase(identity.passwordMd5)) {
                return reply(CODE_ACCOUNT_OR_PASSWORD, "wrong account or password", null);
            }
        } else if (identity == null) {
            return reply(CODE_UNKNOWN_ACCOUNT, "unknown account, register it first", null);
        }
        User user = users.get(identity.userId);
        if (!in.optString("nickName").isEmpty()) user.nickName = in.optString("nickName");
        Session s = newSession(user.id, openType, account);
        JSONObject data = userJson(user, s);
        data.put("isCreate", identity.created ? 1 : 0);
        identity.created = false;
        return reply(CODE_OK, "login success", data);
    }

    private JSONObject register(JSONObject in, Headers headers) throws JSONException {
        String openType = in.optString("openType");
        String account = in.optString("account");
        if (openType.isEmpty() || account.isEmpty()) return reply(CODE_PARAM, "openType and account are required", null);
        if (identities.containsKey(openType + ":" + account)) return reply(CODE_ACCOUNT_OR_PASSWORD, "account already exists", null);
        String mobile = in.optString("mobile");
        if ("DRAVIZA".equals(openType)) {
            if (in.optString("password").isEmpty()) return reply(CODE_PARAM, "password is required", null);
            if (!useCode(mobile, in.optString("verifyCode"))) return reply(CODE_VERIFY_CODE, "wrong or expired verification code", null);
        }
        User user = new User();
        user.id = String.valueOf(nextUserId++);
        user.nickName = in.optString("nickName");
        user.email = in.optString("email");
        user.mobile = mobile;
        user.gameId = header(headers, "gameId");
        users.put(user.id, user);
        Identity identity = addIdentity(user, openType, account, in.optString("password"));
        identity.created = true;
        return reply(CODE_OK, "register success", userInfo(user).put("openType", openType).put("account", account));
    }

    private JSONObject refresh(String refreshToken) throws JSONException {
        Session old = refreshToken == null ? null : refreshSessions.remove(refreshToken);
        if (old == null) return reply(CODE_TOKEN, "refreshToken not issued by this server", null);
        sessions.remove(old.accessToken);
        Session s = newSession(old.userId, old.openType, old.account);
        return reply(CODE_OK, "token refreshed", userJson(users.get(s.userId), s));
    }

    private JSONObject changePassword(User user, JSONObject in) {
        Identity identity = identityOf(user, "DRAVIZA");
        if (identity == null) return reply(CODE_STATE, "this user has no account password", null);
        if (!in.optString("password").equalsIgnoreCase(identity.passwordMd5)) return reply(CODE_ACCOUNT_OR_PASSWORD, "old password is wrong", null);
        if (in.optString("newPassword").isEmpty()) return reply(CODE_PARAM, "newPassword is required", null);
        identity.passwordMd5 = in.optString("newPassword");
        return reply(CODE_OK, "password changed", null);
    }

    /** Forgotten password by email: mails a temporary password to the account's bound email. */
    private JSONObject mailNewPassword(JSONObject in) {
        String email = in.optString("email");
        String account = in.optString("account");
        Identity identity = identities.get("DRAVIZA:" + (account.isEmpty() ? email : account));
        if (identity == null && account.isEmpty()) {
            for (Identity i : identities.values()) {
                if ("DRAVIZA".equals(i.openType) && email.equalsIgnoreCase(users.get(i.userId).email)) identity = i;
            }
        }
        if (identity == null) return reply(CODE_UNKNOWN_ACCOUNT, "unknown account", null);
        User user = users.get(identity.userId);
        if (user.email.isEmpty()) return reply(CODE_NOT_MATCH, "this account has no bound email", null);
        if (!account.isEmpty() && !user.email.equalsIgnoreCase(email)) return reply(CODE_NOT_MATCH, "email does not match the account", null);
        String temporary = newToken().substring(0, 8);
        identity.passwordMd5 = md5(temporary);
        lastCodes.put(user.email, temporary);
        System.out.println("[mail gateway stand-in] to " + user.email + ": new password for " + identity.account + " is " + temporary);
        return reply(CODE_OK, "a new password was sent to " + user.email, null);
    }

    private JSONObject resetByPhone(JSONObject in) {
        Identity identity = identities.get("DRAVIZA:" + in.optString("account"));
        if (identity == null) return reply(CODE_UNKNOWN_ACCOUNT, "unknown account", null);
        String mobile = in.optString("mobile");
        if (!mobile.equals(users.get(identity.userId).mobile)) return reply(CODE_NOT_MATCH, "mobile does not match the account", null);
        if (!useCode(mobile, in.optString("verifyCode"))) return reply(CODE_VERIFY_CODE, "wrong or expired verification code", null);
        if (in.optString("password").isEmpty()) return reply(CODE_PARAM, "password is required", null);
        identity.passwordMd5 = in.optString("password");
        return reply(CODE_OK, "password reset", null);
    }

    private JSONObject sendSmsCode(String phone, JSONObject in) {
        if (phone.isEmpty()) return reply(CODE_PARAM, "phone number is required", null);
        String code = newCode(phone);
        System.out.println("[SMS gateway stand-in] to +" + in.optString("countryCode") + " " + phone + ": verification code " + code);
        return reply(CODE_OK, "verification code sent", null);
    }

    private JSONObject sendMailCode(String email) {
        if (email.isEmpty()) return reply(CODE_PARAM, "email is required", null);
        String code = newCode(email);
        System.out.println("[mail gateway stand-in] to " + email + ": verification code " + code);
        return reply(CODE_OK, "verification code sent to " + email, null);
    }

    private JSONObject bindPhone(User user, String phone, JSONObject in) {
        if (!useCode(phone, in.optString("verifyCode"))) return reply(CODE_VERIFY_CODE, "wrong or expired verification code", null);
        user.mobile = phone;
        return reply(CODE_OK, "phone bound", null);
    }

    private JSONObject bindEmail(User user, JSONObject in) {
        String email = in.optString("email");
        for (User other : users.values()) {
            if (other != user && email.equalsIgnoreCase(other.email)) return reply(CODE_BINDING_TAKEN, "email is bound to another account", null);
        }
        if (!useCode(email, in.optString("code"))) return reply(CODE_VERIFY_CODE, "wrong or expired verification code", null);
        user.email = email;
        return reply(CODE_OK, "email bound", null);
    }

    /** Binds another way in (DRAVIZA account, FACEBOOK, GOOGLE) to the caller's user. */
    private JSONObject bindAccount(Session s, User user, JSONObject in) throws JSONException {
        String openType = in.optString("openType");
        String account = in.optString("account");
        if (openType.isEmpty() || account.isEmpty()) return reply(CODE_PARAM, "openType and account are required", null);
        if (identities.containsKey(openType + ":" + account) || identityOf(user, openType) != null) {
            return reply(CODE_BINDING_TAKEN, "this account is already bound", null);
        }
        if ("DRAVIZA".equals(openType)) {
            if (in.optString("password").isEmpty()) return reply(CODE_PARAM, "password is required", null);
            if (!useCode(in.optString("mobile"), in.optString("verifyCode"))) return reply(CODE_VERIFY_CODE, "wrong or expired verification code", null);
            user.mobile = in.optString("mobile");
        }
        addIdentity(user, openType, account, in.optString("password"));
        s.openType = openType;
        s.account = account;
        return reply(CODE_OK, "account bound", userJson(user, s).put("isCreate", 0));
    }

    private JSONObject role(User user, JSONObject in) throws JSONException {
        lastRole = copy(in).put("userId", user.id);
        return reply(CODE_OK, "role saved", copy(lastRole));
    }

    private JSONObject packageReport(HttpExchange ex, JSONObject in) throws JSONException {
        lastPackageReport = copy(in);
        String token = ex.getRequestHeaders().getFirst("accessToken");
        Session s = token == null ? null : sessions.get(token);
        if (s != null) lastPackageReport.put("userId", s.userId);
        return reply(CODE_OK, "report saved", null);
    }

    // ---------------------------------------------------------------- orders

    private JSONObject createOrder(User user, JSONObject in, Headers headers) throws JSONException {
        String productId = in.optString("productId");
        String cpOrderNum = in.optString("cpOrderNum");
        if (productId.isEmpty() || cpOrderNum.isEmpty()) return reply(CODE_ORDER_REFUSED, "order refused: productId and cpOrderNum are required", null);
        for (JSONObject o : orders.values()) {
            if (o.optString("userId").equals(user.id) && o.optString("cpOrderNum").equals(cpOrderNum)) {
                return reply(CODE_ORDER_REFUSED, "order refused: cpOrderNum " + cpOrderNum + " was used before", null);
            }
        }
        String orderNum = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + String.format(Locale.US, "%04d", nextOrderSeq++);
        JSONObject order = copy(in);
        order.put("orderNum", orderNum).put("userId", user.id).put("gameId", header(headers, "gameId"))
                .put("status", "CREATED").put("createdTime", now());
        orders.put(orderNum, order);
        return reply(CODE_OK, "order created", new JSONObject().put("orderNum", orderNum).put("productId", productId)
                .put("cpOrderNum", cpOrderNum).put("status", "CREATED"));
    }

    /** Takes the store's purchase for an order; the receipt itself cannot be checked here. */
    private JSONObject verifyPayment(User user, String orderNum, JSONObject in) throws JSONException {
        JSONObject order = orders.get(orderNum);
        if (order == null || !order.optString("userId").equals(user.id)) return reply(CODE_NOT_FOUND, "no such order: " + orderNum, null);
        if (!in.optString("orderNum", orderNum).equals(orderNum)) return reply(CODE_PARAM, "orderNum does not match the url", null);
        String payResult = in.optString("payResult");
        if (payResult.isEmpty()) return reply(CODE_PARAM, "payResult is required", null);
        JSONObject purchase = null;
        try {
            purchase = new JSONObject(payResult);
        } catch (JSONException e) {
            // Not every store's receipt is a JSON object.
        }
        if (purchase != null && (!purchase.optString("productId", order.optString("productId")).equals(order.optString("productId"))
                || !purchase.optString("developerPayload", orderNum).equals(orderNum))) {
            return reply(CODE_PAYMENT_MISMATCH, "purchase does not belong to this order", null);
        }
        String channelOrderNum = in.optString("channelOrderNum");
        if ("PAID".equals(order.optString("status")) && !order.optString("channelOrderNum").equals(channelOrderNum)) {
            return reply(CODE_PAYMENT_MISMATCH, "order was paid by another purchase", null);
        }
        order.put("status", "PAID").put("payResult", payResult).put("payToken", in.optString("payToken"))
                .put("signature", in.optString("signature")).put("channelOrderNum", channelOrderNum)
                .put("paidTime", order.optString("paidTime", now()));
        return reply(CODE_OK, "payment accepted", new JSONObject().put("orderNum", orderNum).put("status", "PAID"));
    }

    // ---------------------------------------------------------------- customer service

    private JSONObject filesToken() throws JSONException {
        String keyId = "STS." + newToken().substring(0, 16);
        String securityToken = newToken();
        stsCredentials.put(keyId, securityToken);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        JSONObject credentials = new JSONObject().put("accessKeyId", keyId).put("accessKeySecret", newToken())
                .put("securityToken", securityToken).put("expiration", iso.format(new Date(System.currentTimeMillis() + 3600 * 1000L)));
        return reply(CODE_OK, "ok", new JSONObject().put("credentials", credentials));
    }

    private JSONObject createComplaint(User user, JSONObject in, Headers headers) throws JSONException {
        if (in.optString("type").isEmpty() || in.optString("content").trim().isEmpty()) return reply(CODE_PARAM, "type and content are required", null);
        long id = nextComplaintId++;
        JSONObject complaint = copy(in);
        complaint.put("id", id).put("userId", user.id).put("gameId", header(headers, "gameId"))
                .put("status", "UNDEALED").put("unreadReply", 0).put("createdTime", now());
        complaints.put(id, complaint);
        return reply(CODE_OK, "feedback received", new JSONObject().put("id", id));
    }

    private JSONObject listComplaints(User user, JSONObject in) throws JSONException {
        if (!in.optString("userId", user.id).equals(user.id)) return reply(CODE_NOT_MATCH, "userId does not match the token", null);
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject c : complaints.values()) {
            if (c.optString("userId").equals(user.id)) mine.add(c);
        }
        Collections.reverse(mine);
        return reply(CODE_OK, "ok", page(mine, in));
    }

    private JSONObject addReply(User user, JSONObject in) throws JSONException {
        long questionId = parseLong(in.optString("questionId"));
        JSONObject complaint = complaints.get(questionId);
        boolean fromManager = user == null;
        if (complaint == null || (!fromManager && !complaint.optString("userId").equals(user.id))) return reply(CODE_NOT_FOUND, "no such feedback", null);
        if ((fromManager ? 1 : 0) != in.optInt("fromUser", 0)) return reply(CODE_PARAM, "fromUser does not match the sender", null);
        if ("FINISHED".equals(complaint.optString("status"))) return reply(CODE_STATE, "this feedback is closed", null);
        if (in.optString("content").isEmpty()) return reply(CODE_PARAM, "content is required", null);
        long id = nextReplyId++;
        User author = fromManager ? null : user;
        JSONObject reply = new JSONObject().put("id", id).put("questionId", questionId).put("content", in.optString("content"))
                .put("fromUser", fromManager ? 1 : 0).put("userId", fromManager ? MANAGER_ACCOUNT : author.id)
                .put("userName", fromManager ? MANAGER_ACCOUNT : (author.nickName.isEmpty() ? author.id : author.nickName))
                .put("managerAccount", fromManager ? MANAGER_ACCOUNT : "").put("star", 0).put("createdTime", now());
        replies.put(id, reply);
        complaint.put("status", fromManager ? "REPLYED" : "UNDEALED").put("unreadReply", fromManager ? 1 : complaint.optInt("unreadReply"));
        return reply(CODE_OK, "reply sent", new JSONObject().put("id", id));
    }

    private JSONObject listReplies(User user, long questionId) throws JSONException {
        JSONObject complaint = complaints.get(questionId);
        if (complaint == null || !complaint.optString("userId").equals(user.id)) return reply(CODE_NOT_FOUND, "no such feedback", null);
        List<JSONObject> thread = new ArrayList<>();
        for (JSONObject r : replies.values()) {
            if (r.optLong("questionId") == questionId) thread.add(r);
        }
        complaint.put("unreadReply", 0);
        return reply(CODE_OK, "ok", page(thread, new JSONObject()));
    }

    private JSONObject rateReply(User user, long replyId, JSONObject in) throws JSONException {
        JSONObject reply = replies.get(replyId);
        JSONObject complaint = reply == null ? null : complaints.get(reply.optLong("questionId"));
        if (complaint == null || !complaint.optString("userId").equals(user.id) || reply.optInt("fromUser") != 1) {
            return reply(CODE_NOT_FOUND, "no such manager reply", null);
        }
        int star = in.optInt("star", 0);
        if (star < 1 || star > 5) return reply(CODE_PARAM, "star must be 1 to 5", null);
        if (reply.optInt("star") != 0) return reply(CODE_STATE, "this reply was rated before", null);
        reply.put("star", star);
        return reply(CODE_OK, "rated", null);
    }

    private JSONObject closeComplaint(User user, long id) throws JSONException {
        JSONObject complaint = complaints.get(id);
        if (complaint == null || !complaint.optString("userId").equals(user.id)) return reply(CODE_NOT_FOUND, "no such feedback", null);
        complaint.put("status", "FINISHED");
        return reply(CODE_OK, "feedback closed", null);
    }

    private JSONObject deleteComplaint(User user, long id) {
        JSONObject complaint = complaints.get(id);
        if (complaint == null || !complaint.optString("userId").equals(user.id)) return reply(CODE_NOT_FOUND, "no such feedback", null);
        complaints.remove(id);
        Iterator<JSONObject> it = replies.values().iterator();
        while (it.hasNext()) {
            if (it.next().optLong("questionId") == id) it.remove();
        }
        return reply(CODE_OK, "feedback deleted", null);
    }

    /** PUT of an object, answered as OSS answers: 200, ETag and x-oss-request-id. */
    private void ossPut(HttpExchange ex, String path, byte[] raw) throws IOException {
        String requestId = newToken().substring(0, 24).toUpperCase(Locale.US);
        Headers h = ex.getResponseHeaders();
        h.set("x-oss-request-id", requestId);
        h.set("Server", "AliyunOSS");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String keyId = auth != null && auth.startsWith("OSS ") && auth.indexOf(':') > 0 ? auth.substring(4, auth.indexOf(':')) : "";
        String token = stsCredentials.get(keyId);
        // Only the access key id and the security token are matched here, so any Authorization
        // signature and an expiration already past are accepted; OSS itself rejects a wrong
        // signature with SignatureDoesNotMatch and refuses an expired STS token.
        if (token == null || !token.equals(ex.getRequestHeaders().getFirst("x-oss-security-token"))) {
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>InvalidAccessKeyId</Code>\n"
                    + "  <Message>The OSS Access Key Id you provided does not exist in our records.</Message>\n"
                    + "  <RequestId>" + requestId + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n  <OSSAccessKeyId>" + keyId
                    + "</OSSAccessKeyId>\n</Error>\n";
            h.set("Content-Type", "application/xml");
            System.out.println("[OSS stand-in] PUT " + path + " -> 403 InvalidAccessKeyId");
            sendBytes(ex, 403, xml.getBytes("UTF-8"));
            return;
        }
        String key = path;
        while (key.startsWith("/")) key = key.substring(1);
        ossObjects.put(key, raw);
        h.set("ETag", "\"" + md5Bytes(raw) + "\"");
        System.out.println("[OSS stand-in] PUT " + key + " (" + raw.length + " bytes) -> 200");
        sendBytes(ex, 200, new byte[0]);
    }

    // ---------------------------------------------------------------- helpers

    private Identity addIdentity(User user, String openType, String account, String passwordMd5) {
        Identity identity = new Identity();
        identity.openType = openType;
        identity.account = account;
        identity.passwordMd5 = passwordMd5;
        identity.userId = user.id;
        identities.put(openType + ":" + account, identity);
        return identity;
    }

    private Identity identityOf(User user, String openType) {
        for (Identity i : identities.values()) {
            if (i.userId.equals(user.id) && i.openType.equals(openType)) return i;
        }
        return null;
    }

    private Session newSession(String userId, String openType, String account) {
        Session s = new Session();
        s.accessToken = newToken();
        s.refreshToken = newToken();
        s.userId = userId;
        s.openType = openType;
        s.account = account;
        sessions.put(s.accessToken, s);
        refreshSessions.put(s.refreshToken, s);
        return s;
    }

    private JSONObject userJson(User user, Session s) throws JSONException {
        return userInfo(user).put("accessToken", s.accessToken).put("refreshToken", s.refreshToken)
                .put("openType", s.openType).put("account", s.account);
    }

    private static JSONObject userInfo(User user) {
        try {
            return new JSONObject().put("id", user.id).put("nickName", user.nickName).put("email", user.email)
                    .put("mobile", user.mobile).put("gameId", user.gameId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newCode(String target) {
        PendingCode pending = new PendingCode();
        pending.code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        pending.expiresAt = System.currentTimeMillis() + CODE_VALID_MS;
        pendingCodes.put(target, pending);
        lastCodes.put(target, pending.code);
        return pending.code;
    }

    /** One use: a right code is spent. */
    private boolean useCode(String target, String code) {
        PendingCode pending = pendingCodes.get(target);
        if (pending == null || pending.expiresAt < System.currentTimeMillis() || !pending.code.equals(code)) return false;
        pendingCodes.remove(target);
        return true;
    }

    private JSONObject page(List<JSONObject> all, JSONObject in) throws JSONException {
        int pageNo = Math.max(0, in.optInt("pageNo", 0));
        int pageSize = in.optInt("pageSize", 100) > 0 ? in.optInt("pageSize", 100) : 100;
        JSONArray list = new JSONArray();
        for (int i = pageNo * pageSize; i < all.size() && i < (pageNo + 1) * pageSize; i++) {
            list.put(copy(all.get(i)));
        }
        return new JSONObject().put("list", list).put("pageNo", pageNo).put("pageSize", pageSize).put("total", all.size());
    }

    /**
     * HttpManager signs each call: sign = lowercase md5("yyyyMMddHH@gameId@packageId@versionId@areaId@adId")
     * over its own headers. The hour before and after are taken too, for calls near the hour.
     */
    private boolean signValid(Headers headers) {
        String sign = headers.getFirst("sign");
        for (int hours = -1; hours <= 1; hours++) {
            if (expectedSign(hourStamp(hours), headers).equals(sign)) return true;
        }
        return false;
    }

    private static String expectedSign(String hour, Headers h) {
        StringBuilder sb = new StringBuilder(hour);
        for (String name : new String[]{"gameId", "packageId", "versionId", "areaId", "adId"}) {
            sb.append('@').append(h == null ? null : h.getFirst(name));
        }
        return md5(sb.toString()).toLowerCase(Locale.US);
    }

    private static String hourStamp(int offsetHours) {
        return new SimpleDateFormat("yyyyMMddHH").format(new Date(System.currentTimeMillis() + offsetHours * 3600 * 1000L));
    }

    private static JSONObject parseParams(HttpExchange ex, byte[] raw) throws IOException, JSONException {
        JSONObject in = new JSONObject();
        String text = new String(raw, "UTF-8").trim();
        if (text.startsWith("{")) in = new JSONObject(text);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                in.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return in;
    }

    private static JSONObject reply(int code, String desc, Object data) {
        try {
            JSONObject out = new JSONObject().put("code", code).put("desc", desc);
            if (data != null) out.put("data", data);
            return out;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        sendBytes(ex, status, body.toString().getBytes("UTF-8"));
    }

    private static void sendBytes(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) return out.toByteArray();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** 32 random hex digits. */
    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String header(Headers h, String name) {
        String value = h.getFirst(name);
        return value == null ? "" : value;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static long idAfter(String path, String prefix) {
        return parseLong(path.substring(prefix.length()));
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String md5(String text) {
        try {
            return md5Bytes(text.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Bytes(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02X", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return o == null ? null : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> copies(Iterable<JSONObject> all) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all) out.add(copy(o));
        return out;
    }
}
