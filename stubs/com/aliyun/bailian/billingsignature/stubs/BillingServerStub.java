/*
 * A local HTTP server on a free loopback port that answers register and token requests. Each
 * request's Base64 signature is decrypted with AES-CCM (32-bit tag) under the app secret, or under
 * the device secret issued at registration, using the request nonce. Registration keeps a random
 * 16-byte secret per device name, and token requests for unknown devices get 404. Answers carry a
 * CCM ciphertext of the result under the same key. Bad JSON and runtime errors give 400, and
 * lastToken records the latest token for tests to compare.
 */
package com.aliyun.bailian.billingsignature.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Bytes;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替身（stand-in）：设备注册与 Token 服务的本地替代品，真实服务在此无法访问。
 *
 * <p>监听 127.0.0.1 的空闲端口，只认启动时给定的 appId、appSecret、apiKey。
 * 加解密直接使用 BouncyCastle，不经过项目的 SignatureModel，以便发现其中的错误。
 * 任一校验失败时返回 4xx 及 {"code","message"}。</p>
 */
public final class BillingServerStub {
    public static final String REGISTER_PATH = "/api/device/v1/register";
    public static final String TOKEN_PATH = "/api/token/v1/getToken";

    private final String appId;
    private final byte[] appSecret;
    private final String apiKey;
    /** deviceName → 已下发的设备密钥 */
    private final Map<String, byte[]> deviceSecrets = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String lastToken;
    private HttpServer server;

    public BillingServerStub(String appId, String appSecretHex, String apiKey) {
        this.appId = appId;
        this.appSecret = Hex.decode(appSecretHex);
        this.apiKey = apiKey;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(REGISTER_PATH, exchange -> handle(exchange, this::register));
        server.createContext(TOKEN_PATH, exchange -> handle(exchange, this::token));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String registerUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + REGISTER_PATH;
    }

    public String tokenUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + TOKEN_PATH;
    }

    /** 最近一次下发的 Token */
    public String lastToken() {
        return lastToken;
    }

    private JSONObject register(JSONObject body) throws Refused, JSONException {
        check(appId.equals(body.getString("appId")), 403, "unknown appId");
        byte[] nonce = Hex.decode(body.getString("nonce"));
        checkSignature(body, appSecret, nonce);
        String deviceName = body.getString("deviceName");
        byte[] deviceSecret = randomBytes(16);
        byte[] rspNonce = randomBytes(nonce.length);
        JSONObject secret = new JSONObject().put("appId", appId).put("deviceName", deviceName)
                .put("deviceSecret", Hex.toHexString(deviceSecret));
        deviceSecrets.put(deviceName, deviceSecret);
        return new JSONObject().put("appId", appId).put("deviceName", deviceName)
                .put("reqNonce", body.getString("nonce")).put("rspNonce", Hex.toHexString(rspNonce))
                .put("responseTime", String.valueOf(System.currentTimeMillis()))
                .put("signature", encrypt(secret, appSecret, nonce, rspNonce));
    }

    private JSONObject token(JSONObject body) throws Refused, JSONException {
        check(apiKey.equals(body.getString("apiKey")), 403, "wrong apiKey");
        String deviceName = body.getString("deviceName");
        byte[] deviceSecret = deviceSecrets.get(deviceName);
        check(deviceSecret != null, 404, "device not registered");
        byte[] nonce = Hex.decode(body.getString("nonce"));
        checkSignature(body, deviceSecret, nonce);
        String token = Hex.toHexString(randomBytes(16));
        byte[] rspNonce = randomBytes(nonce.length);
        JSONObject signed = new JSONObject().put("appId", appId).put("deviceName", deviceName).put("token", token);
        lastToken = token;
        return new JSONObject().put("appId", appId).put("deviceName", deviceName)
                .put("rspNonce", Hex.toHexString(rspNonce))
                .put("signature", encrypt(signed, deviceSecret, nonce, rspNonce));
    }

    /** 解密请求签名，其中的 appId、deviceName 须与请求体一致 */
    private void checkSignature(JSONObject body, byte[] key, byte[] nonce) throws Refused, JSONException {
        byte[] signature = Base64.getMimeDecoder().decode(body.getString("signature"));
        JSONObject signed = new JSONObject(new String(ccm(false, key, nonce, signature), StandardCharsets.UTF_8));
        check(signed.getString("appId").equals(body.getString("appId"))
                && signed.getString("deviceName").equals(body.getString("deviceName")), 401, "signature does not match");
    }

    /** 以 reqNonce XOR rspNonce 为 nonce 加密响应签名 */
    private String encrypt(JSONObject content, byte[] key, byte[] reqNonce, byte[] rspNonce) throws Refused {
        byte[] nonce = new byte[reqNonce.length];
        Bytes.xor(nonce.length, reqNonce, rspNonce, nonce);
        return Base64.getEncoder().encodeToString(ccm(true, key, nonce, content.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] ccm(boolean encrypt, byte[] key, byte[] nonce, byte[] in) throws Refused {
        CCMModeCipher cipher = CCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 32, nonce));
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        try {
            cipher.doFinal(out, cipher.processBytes(in, 0, in.length, out, 0));
            return out;
        } catch (InvalidCipherTextException e) {
            throw new Refused(401, "signature refused: " + e.getMessage());
        }
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static void check(boolean ok, int status, String message) throws Refused {
        if (!ok) {
            throw new Refused(status, message);
        }
    }

    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = handler.answer(new JSONObject(body)).toString();
        } catch (Refused e) {
            status = e.status;
            answer = "{\"code\":" + e.status + ",\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = "{\"code\":400,\"message\":" + JSONObject.quote("bad request: " + e.getMessage()) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private interface Handler {
        JSONObject answer(JSONObject body) throws Refused, JSONException;
    }

    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
