/*
 * Tests BillingSignatureServiceImpl against a local HTTP billing server that is started before
 * each test and stopped after it. Two paths are covered: the service doing the network calls
 * itself (deviceRegister, getToken with callbacks), and a host app posting the service's signed
 * requests and handing the answers back (genRegisterReq/writeDeviceInfo, genGetTokenReq/getToken).
 * Registration must come before tokens and license signatures, because those need the stored
 * device secret. Outcome serves as every callback type and blocks on a latch, because network
 * callbacks arrive on another thread.
 */
package com.aliyun.bailian.billingsignature.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.aliyun.bailian.billingsignature.bean.AnalyzeTokenSignRsp;
import com.aliyun.bailian.billingsignature.bean.DeviceRegisterInfo;
import com.aliyun.bailian.billingsignature.bean.DeviceRegisterParams;
import com.aliyun.bailian.billingsignature.bean.DeviceRegisterRsp;
import com.aliyun.bailian.billingsignature.bean.GenGetTokenParams;
import com.aliyun.bailian.billingsignature.bean.InitParams;
import com.aliyun.bailian.billingsignature.bean.LicenseSignatureParams;
import com.aliyun.bailian.billingsignature.bean.Result;
import com.aliyun.bailian.billingsignature.bean.ResultError;
import com.aliyun.bailian.billingsignature.constants.LicenseType;
import com.aliyun.bailian.billingsignature.interfaces.DeviceRegisterCallBack;
import com.aliyun.bailian.billingsignature.interfaces.GetTokenCallBack;
import com.aliyun.bailian.billingsignature.interfaces.InitCallBack;
import com.aliyun.bailian.billingsignature.stubs.BillingServerStub;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class BillingSignatureServiceImplTest {
    private static final String APP_ID = "app-test";
    /**
     * The server hex-decodes this into a 16-byte AES key, so it must be 32 hex chars.
     */
    private static final String APP_SECRET = "009e604a6e419cd6a010ed980eea3d8a";
    private static final String API_KEY = "api-key-test";
    private static final String DEVICE = "device-001";
    /**
     * 24 hex chars are a 12-byte nonce. The server makes its response nonce the same length so the
     * two can be XORed.
     */
    private static final String NONCE = "a1a2a3a4a5a6a7a8a9aaabac";

    private BillingServerStub server;
    private final BillingSignatureServiceImpl service = new BillingSignatureServiceImpl();

    @Before
    public void setUp() throws Exception {
        // This runs before the server starts and before any initialize call, so every service call
        // in a test sees mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server accepts only these appId, appSecret and apiKey values.
        // wrongAppSecretIsRefusedByServer relies on that.
        server = new BillingServerStub(APP_ID, APP_SECRET, API_KEY);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeChecksParams() {
        Outcome bad = new Outcome();
        // An empty secret must call fail and leave initParams null, not keep a half-set
        // configuration.
        service.initialize(new InitParams(APP_ID, "", DEVICE), bad);
        assertNotNull(bad.error);
        assertNull(service.initParams);

        Outcome ok = new Outcome();
        service.initialize(new InitParams(APP_ID, APP_SECRET, DEVICE), ok);
        assertEquals("success", ok.value);
        // deviceFileName is static and set by a successful initialize: 40 lowercase hex chars plus
        // ".json".
        assertTrue(BillingSignatureServiceImpl.deviceFileName.matches("[0-9a-f]{40}\\.json"));
    }

    @Test
    public void deviceRegisterStoresAnswerAndResetDeletesIt() throws Exception {
        initialize(APP_SECRET);
        assertFalse(service.deviceIsRegistered());
        // register() waits for the callback. The answer's reqNonce echoes the nonce that was sent.
        DeviceRegisterRsp rsp = (DeviceRegisterRsp) register().value;
        assertEquals(NONCE, rsp.getReqNonce());
        assertTrue(service.deviceIsRegistered());
        // The server issues 16 random bytes as hex, so the stored secret is 32 characters.
        assertEquals(32, service.readDeviceSecret().length());

        assertTrue(service.deviceReset());
        assertFalse(service.deviceIsRegistered());
    }

    @Test
    public void hostPostsGenRegisterReqAndWritesAnswer() throws Exception {
        initialize(APP_SECRET);
        // DeviceRegisterInfo takes "1" before the timestamp, while DeviceRegisterParams below
        // takes the timestamp first. The same two values are used by both.
        Result signed = service.genRegisterReq(new DeviceRegisterInfo(APP_ID, DEVICE, NONCE, "1", "1700000000000"));
        assertTrue(signed.getMessage(), signed.isSuccess());
        DeviceRegisterParams body = new DeviceRegisterParams(APP_ID, DEVICE, NONCE, "1700000000000", "1");
        body.setSignature(signed.getData());
        // The host app does the POST itself. The signed body goes out and the answer holds the
        // encrypted device secret.
        JSONObject answer = post(server.registerUrl(), body.toJsonString());

        // The server's answer is handed back field by field, as a host app would pass on an answer
        // it fetched.
        Result written = service.writeDeviceInfo(new DeviceRegisterRsp(answer.getString("appId"),
                answer.getString("deviceName"), answer.getString("reqNonce"), answer.getString("rspNonce"),
                answer.getString("responseTime"), answer.getString("signature")));
        assertTrue(written.isSuccess());
        assertTrue(service.deviceIsRegistered());
        assertEquals(32, service.readDeviceSecret().length());
    }

    @Test
    public void getTokenFetchesAndDecryptsToken() throws Exception {
        initialize(APP_SECRET);
        register();
        Outcome token = new Outcome();
        service.getToken(tokenParams(), token);
        Object value = token.await().value;
        // Equality with the server's token shows the service decrypted the answer under the device
        // secret issued at registration.
        assertEquals(server.lastToken(), value);
    }

    @Test
    public void hostPostsGenGetTokenReqAndDecryptsAnswer() throws Exception {
        initialize(APP_SECRET);
        register();
        JSONObject answer = postTokenRequest();
        // The token answer carries no reqNonce, so the request NONCE is passed in for the service
        // to combine with rspNonce.
        Result token = service.getToken(new AnalyzeTokenSignRsp(answer.getString("appId"),
                answer.getString("deviceName"), NONCE, answer.getString("rspNonce"), answer.getString("signature")));
        assertTrue(token.getMessage(), token.isSuccess());
        assertEquals(server.lastToken(), token.getData());

        // 篡改签名：CCM 认证标签校验失败
        byte[] signature = Base64.getMimeDecoder().decode(answer.getString("signature"));
        signature[0] ^= 1;
        Result tampered = service.getToken(new AnalyzeTokenSignRsp(answer.getString("appId"),
                answer.getString("deviceName"), NONCE, answer.getString("rspNonce"),
                Base64.getEncoder().encodeToString(signature)));
        assertFalse(tampered.isSuccess());
        // A failed decryption comes back as a failed Result whose message starts with this prefix,
        // not as an exception.
        assertTrue(tampered.getMessage(), tampered.getMessage().startsWith("Decryption failed"));
    }

    @Test
    public void licenseSignatureMatchesHmacForEachType() throws Exception {
        initialize(APP_SECRET);
        register();
        String deviceSecret = service.readDeviceSecret();
        // Every LicenseType is checked. The signed content joins appId, device name, task ID and
        // the returned timestamp with no separator, e.g. "app-testdevice-001task-9" + timestamp.
        for (LicenseType type : LicenseType.values()) {
            JSONObject signature = service.getLicenseSignature(new LicenseSignatureParams(APP_ID, DEVICE, "task-9", type));
            String content = APP_ID + DEVICE + "task-9" + signature.getString("timestamp");
            // device_info is expected for every type except LICENSE_INFO, and license_info for
            // every type except DEVICE_INFO. A type that is neither gets both.
            boolean device = type != LicenseType.LICENSE_INFO;
            boolean license = type != LicenseType.DEVICE_INFO;
            // optString with a null default gives null for an absent key, so a field that must be
            // missing compares equal to the null expectation.
            assertEquals(device ? hmacHex(deviceSecret, content) : null, signature.optString("device_info", null));
            assertEquals(license ? hmacHex("", content) : null, signature.optString("license_info", null));
        }
    }

    @Test
    public void callsBeforeInitializeAreRefused() {
        // Before initialize, every entry point refuses. getLicenseSignature signals that with null
        // instead of a Result.
        assertFalse(service.genRegisterReq(new DeviceRegisterInfo(APP_ID, DEVICE, NONCE, "1", "1")).isSuccess());
        assertFalse(service.genGetTokenReq(tokenParams()).isSuccess());
        assertFalse(service.writeDeviceInfo(new DeviceRegisterRsp(APP_ID, DEVICE, NONCE, NONCE, "1", "x")).isSuccess());
        assertNull(service.getLicenseSignature(new LicenseSignatureParams(APP_ID, DEVICE, "t", null)));
        assertFalse(service.deviceIsRegistered());
        assertFalse(service.deviceReset());
    }

    @Test
    public void invalidParamsAreRefused() throws Exception {
        initialize(APP_SECRET);
        // An empty nonce here, then an empty responseTime, timestamp and apiKey below: each single
        // empty field must be refused.
        assertFalse(service.genRegisterReq(new DeviceRegisterInfo(APP_ID, DEVICE, "", "1", "1")).isSuccess());
        assertFalse(service.writeDeviceInfo(new DeviceRegisterRsp(APP_ID, DEVICE, NONCE, NONCE, "", "x")).isSuccess());
        Outcome register = new Outcome();
        service.deviceRegister(new DeviceRegisterParams(APP_ID, DEVICE, NONCE, "", "1"), register);
        // There is no await, so the test requires fail to be called before deviceRegister returns
        // when a parameter is invalid.
        assertNotNull(register.error);
        Outcome token = new Outcome();
        service.getToken(new GenGetTokenParams(APP_ID, "", DEVICE, NONCE, "1", "1", "1"), token);
        assertNotNull(token.error);
    }

    @Test
    public void wrongAppSecretIsRefusedByServer() throws Exception {
        // A different 16-byte key makes the server's CCM tag check fail. That gives HTTP 401,
        // which the service is expected to pass on as the error code.
        initialize("ffeeddccbbaa99887766554433221100");
        Outcome outcome = register();
        assertEquals(401, outcome.error.getCode());
        // A refused registration must leave nothing stored.
        assertFalse(service.deviceIsRegistered());
    }

    @Test
    public void tokenBeforeRegisterFails() throws Exception {
        initialize(APP_SECRET);
        // With no device secret stored, signing a token request fails, and the network path
        // reports "ds is null" through fail.
        assertFalse(service.genGetTokenReq(tokenParams()).isSuccess());
        Outcome token = new Outcome();
        service.getToken(tokenParams(), token);
        assertEquals("ds is null", token.await().error.getMessage());
    }

    private void initialize(String appSecret) {
        Outcome outcome = new Outcome();
        service.initialize(new InitParams(APP_ID, appSecret, DEVICE), outcome);
        // There is no await, so initialize must call back before it returns.
        assertEquals("success", outcome.value);
    }

    private Outcome register() throws InterruptedException {
        // The server does not check the timestamp, so a fixed value is used.
        DeviceRegisterParams params = new DeviceRegisterParams(APP_ID, DEVICE, NONCE, "1700000000000", "1");
        params.setRequestUrl(server.registerUrl());
        Outcome outcome = new Outcome();
        service.deviceRegister(params, outcome);
        return outcome.await();
    }

    private GenGetTokenParams tokenParams() {
        // The apiKey must match the server's, and the URL points the request at the local server.
        GenGetTokenParams params = new GenGetTokenParams(APP_ID, API_KEY, DEVICE, NONCE, "1700000000000", "1", "1");
        params.setRequestUrl(server.tokenUrl());
        return params;
    }

    private JSONObject postTokenRequest() throws Exception {
        GenGetTokenParams params = tokenParams();
        Result signed = service.genGetTokenReq(params);
        assertTrue(signed.getMessage(), signed.isSuccess());
        // The signature is set on the same params object and then serialized, so the posted body
        // holds both the fields and their signature.
        params.setSignature(signed.getData());
        return post(server.tokenUrl(), params.toJsonString());
    }

    private static JSONObject post(String url, String json) throws Exception {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"))).build();
        // The service's own static OkHttp client is reused. try-with-resources closes the
        // response, and a non-2xx status fails with the body as the message.
        try (Response response = BillingSignatureServiceImpl.httpClient.newCall(request).execute()) {
            String body = response.body().string();
            assertTrue(body, response.isSuccessful());
            return new JSONObject(body);
        }
    }

    /**
     * HMAC-SHA256 with the key taken as UTF-8 bytes, not hex-decoded. A 32-char hex device secret
     * is used as 32 ASCII bytes, and the 32-byte MAC becomes 64 hex chars.
     */
    private static String hmacHex(String key, String content) {
        HMac hmac = new HMac(new SHA256Digest());
        hmac.init(new KeyParameter(key.getBytes(StandardCharsets.UTF_8)));
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        hmac.update(bytes, 0, bytes.length);
        byte[] mac = new byte[hmac.getMacSize()];
        hmac.doFinal(mac, 0);
        return Hex.toHexString(mac);
    }

    /** 同时作为三种回调，记录结果并等待网络线程回调 */
    private static final class Outcome implements InitCallBack, DeviceRegisterCallBack, GetTokenCallBack {
        /**
         * Count 1: the first callback releases await. Any later callback still overwrites value or
         * error.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Both fields are volatile because callbacks write them on the network thread and the test
         * thread reads them after await.
         */
        volatile Object value;
        volatile ResultError error;

        @Override
        public void success() {
            // The no-argument init success is recorded as the string "success", which initialize()
            // and initializeChecksParams compare against.
            value = "success";
            done.countDown();
        }

        @Override
        public void success(DeviceRegisterRsp rsp) {
            value = rsp;
            done.countDown();
        }

        @Override
        public void success(String token) {
            value = token;
            done.countDown();
        }

        @Override
        public void fail(ResultError resultError) {
            error = resultError;
            done.countDown();
        }

        Outcome await() throws InterruptedException {
            // Waits up to 10 seconds. If no callback arrives, the test fails with "no callback"
            // instead of hanging.
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }
}
