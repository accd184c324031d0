/*
 * Stand-in for the authentication (MAM) server that the device-authentication screens talk to
 * (the string resource mam_host points at it). A small HTTP server on this machine that keeps its
 * state in memory and computes each answer from the request. Its settings are the form it offers
 * (FORM), the administrator's 6-digit code (CODE) and 16-digit password (PASSWORD); approve stands
 * for the administrator approving an audit that waits without a code.
 * Start it by hand with: mvn -q compile exec:java
 */
package org.sytavik.mamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class MamServer {

    public static final int PORT = 18080;
    public static final String CODE = "258036";
    public static final String PASSWORD = "8023456719283746";
    public static final String FORM = """
            [{"policy": "员工认证", "fields": [
              {"inputLabel": "姓名", "inputName": "name", "inputType": 0, "defaultValue": "请输入姓名"},
              {"inputLabel": "工号", "inputName": "jobNo", "inputType": 1, "defaultValue": "请输入工号"},
              {"inputLabel": "手机号码", "inputName": "mobileNo", "inputType": 2, "defaultValue": "请输入手机号码"},
              {"inputLabel": "部门", "inputName": "department", "inputType": 4, "defaultValue": "研发",
               "optionsList": "[\\"研发\\",\\"市场\\",\\"行政\\"]"}]},
             {"policy": "访客认证", "fields": [
              {"inputLabel": "姓名", "inputName": "name", "inputType": 0, "defaultValue": "请输入姓名"},
              {"inputLabel": "邮箱", "inputName": "email", "inputType": 3, "defaultValue": "请输入邮箱"}]}]
            """;

    private final HttpServer server;
    /** auditSid to the device (softToken) that submitted it. */
    private final Map<String, String> audits = new ConcurrentHashMap<>();
    private final Set<String> approved = ConcurrentHashMap.newKeySet();
    /** Each device's access token. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** The devices whose access token has been handed over. */
    private final Set<String> bound = ConcurrentHashMap.newKeySet();
    /** The AuthSid last offered to each bound device. */
    private final Map<String, String> authSids = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        new MamServer(PORT);
        System.out.println("MAM server stand-in on http://localhost:" + PORT);
    }

    public MamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/term/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void approve(String auditSid) {
        approved.add(auditSid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // /term/{id}/{action}; the submit has no action
        String[] path = exchange.getRequestURI().getPath().split("/");
        String id = path[2];
        String action = path.length > 3 ? path[3] : "";
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean post = "POST".equals(exchange.getRequestMethod());
        JSONObject reply;
        try {
            reply = answer(id, action, post, form);
        } catch (Exception e) {
            reply = status("error");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String id, String action, boolean post, Map<String, String> form) throws Exception {
        switch (action) {
        case "form":
            return ok(new JSONArray(FORM));
        case "":
            return submit(id, form);
        case "at": {
            String device = audits.get(id);
            return device == null ? status("error") : handOver(device, CODE);
        }
        case "directAt":
            return md5(PASSWORD).equals(form.get("md5Pwd")) ? handOver(id, PASSWORD) : status("denied");
        case "atWithoutPwd": {
            String device = audits.get(id);
            if (device == null) {
                return status("failed");
            }
            if (!approved.contains(id)) {
                return status("waitting");
            }
            bound.add(device);
            return status("ok").put("accessToken", accessToken(device));
        }
        case "authSid":
            return post ? checkAuthSid(id, form.get("md5Code")) : offerAuthSid(id);
        default:
            return status("error");
        }
    }

    /** A new audit of the submitted fields, for a policy that the form offers. */
    private JSONObject submit(String device, Map<String, String> form) throws Exception {
        JSONArray policies = new JSONArray(FORM);
        boolean offered = false;
        for (int i = 0; i < policies.length(); i++) {
            offered |= policies.getJSONObject(i).getString("policy").equals(form.get("policyName"));
        }
        if (!offered) {
            return status("error");
        }
        String auditSid = UUID.randomUUID().toString();
        audits.put(auditSid, device);
        JSONObject info = new JSONObject().put("auditSid", auditSid).put("passwdType", "digit");
        for (String name : new String[] {"mobileNo", "email"}) {
            if (form.containsKey(name)) {
                info.put(name, form.get(name));
            }
        }
        return ok(info);
    }

    /** The device's access token, RC4-encrypted with the key, and its check. */
    private JSONObject handOver(String device, String key) throws Exception {
        String accessToken = accessToken(device);
        Cipher rc4 = Cipher.getInstance("RC4");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "RC4"));
        String p1 = HexFormat.of().formatHex(rc4.doFinal(accessToken.getBytes(StandardCharsets.UTF_8)));
        bound.add(device);
        return ok(new JSONObject().put("p1", p1).put("p2", md5(accessToken + key)));
    }

    private JSONObject offerAuthSid(String device) throws Exception {
        if (!bound.contains(device)) {
            return ok(new JSONObject().put("AuthStatus", "audit"));
        }
        String authSid = UUID.randomUUID().toString();
        authSids.put(device, authSid);
        return ok(new JSONObject().put("AuthStatus", "auth").put("AuthSid", authSid));
    }

    private JSONObject checkAuthSid(String device, String md5Code) throws Exception {
        String authSid = authSids.get(device);
        boolean proven = authSid != null && md5(accessToken(device) + authSid).equals(md5Code);
        return ok(new JSONObject().put("AuthStatus", proven ? "authorized" : "audit"));
    }

    private String accessToken(String device) {
        return accessTokens.computeIfAbsent(device, d -> UUID.randomUUID().toString().replace("-", ""));
    }

    private static JSONObject ok(Object info) throws Exception {
        return status("ok").put("info", info);
    }

    private static JSONObject status(String status) {
        try {
            return new JSONObject().put("status", status);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
