/*
 * Walks a host through the whole API in one Robolectric test. It runs initialize, deviceRegister
 * and getToken against a local BillingServerStub, then requests a license signature for every
 * LicenseType. Last, it looks up the device identity through MediaDrmIdHelper and
 * DeviceIdentityManager. One-shot latches make the asynchronous calls wait in order. Results are
 * printed but never asserted, so failures reported through callbacks or return values show up only
 * in the output.
 */
package com.aliyun.bailian.billingsignature;

import android.content.Context;
import android.os.Environment;

import app.mediadrm.MediaDrmIdHelper;
import app.mediadrm.ShadowMediaDrm;

import com.aliyun.bailian.billingsignature.bean.DeviceRegisterParams;
import com.aliyun.bailian.billingsignature.bean.DeviceRegisterRsp;
import com.aliyun.bailian.billingsignature.bean.GenGetTokenParams;
import com.aliyun.bailian.billingsignature.bean.InitParams;
import com.aliyun.bailian.billingsignature.bean.LicenseSignatureParams;
import com.aliyun.bailian.billingsignature.bean.ResultError;
import com.aliyun.bailian.billingsignature.constants.LicenseType;
import com.aliyun.bailian.billingsignature.identity.DeviceIdentity;
import com.aliyun.bailian.billingsignature.identity.DeviceIdentityManager;
import com.aliyun.bailian.billingsignature.impl.BillingSignatureServiceImpl;
import com.aliyun.bailian.billingsignature.interfaces.BailianBillingSignatureService;
import com.aliyun.bailian.billingsignature.interfaces.DeviceRegisterCallBack;
import com.aliyun.bailian.billingsignature.interfaces.GetTokenCallBack;
import com.aliyun.bailian.billingsignature.interfaces.InitCallBack;
import com.aliyun.bailian.billingsignature.stubs.BillingServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 示例：宿主如何调用本库（运行：mvn -q test -Dtest=BillingSignatureExample）。
 * 宿主在此是 Robolectric，服务端是 stubs/ 中的替身 BillingServerStub，Widevine 是替身 ShadowMediaDrm。
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaDrm.class)
public class BillingSignatureExample {
    /**
     * APP_ID, APP_SECRET and API_KEY are given both to the server and to the service, so both
     * sides use the same values.
     */
    private static final String APP_ID = "example-app";
    /**
     * 32 hex digits, which is 16 bytes and matches the key length SignatureModel requires.
     */
    private static final String APP_SECRET = "8f0d166acf4b3cf0ff455606d034fa03";
    private static final String API_KEY = "example-api-key";
    private static final String DEVICE_NAME = "example-device";

    @Test
    public void run() throws Exception {
        // 宿主的准备：挂载外部存储，启动服务替身
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BillingServerStub server = new BillingServerStub(APP_ID, APP_SECRET, API_KEY);
        server.start();
        // The server is stopped in finally even if a step throws. identity needs no server and
        // runs afterwards.
        try {
            billing(server);
        } finally {
            server.stop();
        }
        identity(RuntimeEnvironment.getApplication());
    }

    private static void billing(BillingServerStub server) throws InterruptedException {
        BailianBillingSignatureService service = new BillingSignatureServiceImpl();
        // Nothing waits on this callback before deviceRegister is called.
        service.initialize(new InitParams(APP_ID, APP_SECRET, DEVICE_NAME), new InitCallBack() {
            @Override
            public void success() {
                System.out.println("initialize: success");
            }

            @Override
            public void fail(ResultError error) {
                System.out.println("initialize: fail " + error.getCode() + " " + error.getMessage());
            }
        });

        // Counted down in both success and fail, so the await below returns as soon as either one
        // runs.
        CountDownLatch registered = new CountDownLatch(1);
        // The nonce is 24 hex digits, or 12 bytes, which is inside the 7 to 13 byte range.
        // requestTime is the current epoch milliseconds as text, and payMode is "1".
        DeviceRegisterParams registerParams = new DeviceRegisterParams(APP_ID, DEVICE_NAME,
                "0102030405060708090a0b0c", String.valueOf(System.currentTimeMillis()), "1");
        registerParams.setRequestUrl(server.registerUrl());
        service.deviceRegister(registerParams, new DeviceRegisterCallBack() {
            @Override
            public void success(DeviceRegisterRsp rsp) {
                System.out.println("deviceRegister: success " + rsp.toJsonString());
                registered.countDown();
            }

            @Override
            public void fail(ResultError error) {
                System.out.println("deviceRegister: fail " + error.getCode() + " " + error.getMessage());
                registered.countDown();
            }
        });
        // Waits at most 10 seconds. The boolean from await is ignored, so a timeout moves on
        // silently to the next step.
        registered.await(10, TimeUnit.SECONDS);
        // Queried only after the registration callback has run or the wait has timed out.
        System.out.println("deviceIsRegistered: " + service.deviceIsRegistered());

        CountDownLatch tokenDone = new CountDownLatch(1);
        // Uses a 12-byte nonce different from the registration one. payMode and tokenType are both
        // "1".
        GenGetTokenParams tokenParams = new GenGetTokenParams(APP_ID, API_KEY, DEVICE_NAME,
                "0c0b0a090807060504030201", String.valueOf(System.currentTimeMillis()), "1", "1");
        tokenParams.setRequestUrl(server.tokenUrl());
        service.getToken(tokenParams, new GetTokenCallBack() {
            @Override
            public void success(String token) {
                System.out.println("getToken: success " + token);
                tokenDone.countDown();
            }

            @Override
            public void fail(ResultError error) {
                System.out.println("getToken: fail " + error.getCode() + " " + error.getMessage());
                tokenDone.countDown();
            }
        });
        // Waits at most 10 seconds, as above, with the timeout result ignored.
        tokenDone.await(10, TimeUnit.SECONDS);

        // One call per enum constant, all made after registration has finished or timed out. A
        // null JSONObject prints as "null".
        for (LicenseType type : LicenseType.values()) {
            System.out.println("getLicenseSignature " + type + ": "
                    + service.getLicenseSignature(new LicenseSignatureParams(APP_ID, DEVICE_NAME, "task-001", type)));
        }
    }

    /**
     * Runs after the server is stopped, with the Robolectric application as the Context.
     */
    private static void identity(Context context) {
        // 替身给出设备的 Widevine 唯一 ID
        ShadowMediaDrm.setDeviceUniqueId(new byte[]{0x5a, 0x17, (byte) 0xc3, 0x09, 0x42, (byte) 0xee});
        System.out.println("MediaDrmIdHelper.getDeviceId: " + MediaDrmIdHelper.getDeviceId(context));

        DeviceIdentityManager manager = DeviceIdentityManager.getInstance();
        // The listener prints every resolved id, so each getDeviceIdentity call below also prints
        // an extra line.
        manager.setOnIdentityResolvedListener(id -> System.out.println("  (listener heard " + id.getId() + ")"));
        DeviceIdentity identity = manager.getDeviceIdentity(context);
        System.out.println("getDeviceIdentity: " + identity.getId() + " source=" + identity.getSource());
        manager.clearLegacyCache(context);
        DeviceIdentity namespaced = manager.getDeviceIdentity(context, "example-namespace");
        System.out.println("getDeviceIdentity(example-namespace): " + namespaced.getId() + " source=" + namespaced.getSource());
    }
}
