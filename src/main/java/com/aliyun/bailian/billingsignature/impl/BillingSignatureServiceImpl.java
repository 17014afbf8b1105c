/*
 * Implements the device billing-signature client: it registers a device, stores the registration
 * response on shared storage, recovers a per-device secret from that file, and uses it to seal
 * token requests and open token responses. `initialize` must run first, because it sets
 * `initParams` and the static `deviceFileName` that every other method relies on. Each request is
 * a small JSON payload encrypted with `SignatureModel.aes128CcmEncrypt` and Base64-encoded.
 * Registration payloads use the app secret as key. Token payloads use the device secret that
 * `readDeviceSecret` decrypts from the stored file. Responses are opened with a nonce formed by
 * XOR-ing the request and response nonces. The synchronous `gen*`/`getToken(AnalyzeTokenSignRsp)`
 * methods only build or parse payloads, while `deviceRegister` and `getToken(GenGetTokenParams,
 * ...)` also POST them through one shared `OkHttpClient`.
 */
package com.aliyun.bailian.billingsignature.impl;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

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
import com.aliyun.bailian.billingsignature.interfaces.BailianBillingSignatureService;
import com.aliyun.bailian.billingsignature.interfaces.DeviceRegisterCallBack;
import com.aliyun.bailian.billingsignature.interfaces.GetTokenCallBack;
import com.aliyun.bailian.billingsignature.interfaces.InitCallBack;
import com.aliyun.bailian.billingsignature.signature.SignatureModel;
import com.aliyun.bailian.billingsignature.utils.DeviceFileUtils;
import com.aliyun.bailian.billingsignature.utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no lock. `initParams` belongs to the instance, but `deviceFileName`, the IPv6 cache and
 * `httpClient` are static, so several instances share them.
 */
public final class BillingSignatureServiceImpl implements BailianBillingSignatureService {
    /**
     * Sent as `sdkVersion` inside every encrypted request payload.
     */
    private final static String sdkVersion = "1.0.8";
    private final static String deviceRequestUrl = "https://bailian.multimodalagent.aliyuncs.com/api/device/v1/register";
    private final static String tokenRequestUrl = "https://bailian.multimodalagent.aliyuncs.com/api/token/v1/getToken";
    /**
     * Stays null until `initialize` accepts valid params. Every public operation checks it first
     * and refuses to work while it is null.
     */
    public InitParams initParams;
    /**
     * Holds the name of the registration file under `DeviceFileUtils.getStorageDir()`. It is
     * static, so the last `initialize` call on any instance decides which file all instances read,
     * write, check and delete.
     */
    public static String deviceFileName = "";

    /**
     * One client serves every request: 5 s to connect, 15 s per read or write, and up to 5 idle
     * pooled connections kept for 5 minutes. Name resolution goes through `lookupHosts`, so IPv6
     * results can be dropped when the device has no global IPv6 address.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .dns(BillingSignatureServiceImpl::lookupHosts)
            .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
            .build();


    /**
     * Turns each pair of hex digits into one byte, high nibble first. For example, "0aff" gives
     * {0x0a, (byte)0xff}, and the second byte is -1 as a Java byte. Callers trim the input first,
     * because surrounding whitespace would change the length and the digits.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        // An odd length, e.g. "abc", throws here. None of the callers catches
        // `IllegalArgumentException`, so the exception reaches whoever called them.
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Hex string must have an even number of characters");
        }
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The first digit is shifted left by 4 and the second is added. For "af", 10<<4 = 160,
            // plus 15 = 175, cast to (byte)0xaf.
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Combines two equal-length arrays byte by byte. The result is used as the CCM nonce for
     * decrypting responses, so the request and response nonces must decode to the same length.
     */
    public static byte[] xorBytes(byte[] a, byte[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("Byte arrays must be of the same length");
        }
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            // Example: {0x0f, 0xf0} XOR {0xff, 0xff} gives {0xf0, 0x0f}. XOR-ing the result with
            // either input gives back the other input.
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    /**
     * 缓存版本：判断是否有外网全局 IPv6 地址（有缓存时间）
     */

    public static volatile Boolean cachedGlobalIpv6 = null;
    /**
     * Together with `cachedGlobalIpv6` this caches the interface scan for 5000 ms. Both fields are
     * volatile so that every DNS thread sees the latest values. They are read and written
     * separately, though, so two threads can both rescan at the same moment.
     */
    public static volatile long ipv6CheckTime = 0;

    /**
     * Resolves a host through the system resolver. When no global IPv6 address is present, it
     * strips IPv6 results so connections go over IPv4. It is passed to the client as its `Dns`
     * implementation, so every request from this class goes through it.
     */
    public static List<InetAddress> lookupHosts(String hostname) throws UnknownHostException {
        // An `UnknownHostException` from the system lookup propagates unchanged, and the request
        // fails with it.
        List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);

        // 带缓存的IPv6检测（5秒内复用上次结果）
        long currentTime = System.currentTimeMillis();
        Boolean cached = cachedGlobalIpv6;
        boolean hasGlobalIpv6;
        // Reuses the cached answer only if it exists and is younger than 5000 ms. If a check ran
        // at t=1000, a lookup at t=5999 reuses it, while one at t=6000 rescans and restarts the
        // window.
        if (cached != null && currentTime - ipv6CheckTime < 5000) {
            hasGlobalIpv6 = cached;
        } else {
            hasGlobalIpv6 = hasGlobalIPv6();
            cachedGlobalIpv6 = hasGlobalIpv6;
            ipv6CheckTime = currentTime;
        }

        // Filtering happens only when no global IPv6 address exists. With one present, both
        // address families are returned in the resolver's order.
        if (!hasGlobalIpv6) {
            List<InetAddress> filtered = new ArrayList<>();
            for (InetAddress addr : addresses) {
                if (!(addr instanceof Inet6Address)) { // 排除 IPv6 地址
                    filtered.add(addr);
                }
            }
            // If the host resolved only to IPv6 addresses, filtering leaves nothing. The full list
            // is then returned, so the connection can still be attempted instead of failing with
            // an empty address list.
            if (!filtered.isEmpty()) {
                return filtered; // 返回非 IPv6 地址
            }
        }

        return addresses; // 默认返回系统原始结果
    }

    /**
     * 返回值：是否检测到全局可用的IPV6地址
     */
    private static boolean hasGlobalIPv6() {
        try {
            // `getNetworkInterfaces()` may return null when the device has no interfaces, and that
            // case counts as no global IPv6.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return false;

            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                // Skips interfaces that are down, loopback or virtual, because their addresses say
                // nothing about external IPv6 connectivity.
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) continue;

                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    // Any IPv6 address that is not loopback, link-local or site-local (as
                    // `Inet6Address` defines those) counts as global. The first one found ends the
                    // scan with true.
                    if (addr instanceof Inet6Address &&
                            !addr.isLoopbackAddress() &&
                            !addr.isLinkLocalAddress() &&
                            !addr.isSiteLocalAddress()) {
                        return true; // 检测到真实的全局 IPv6
                    }
                }
            }
        } catch (Exception e) {
            // A failure while enumerating interfaces is logged and treated as no global IPv6,
            // which makes the DNS filter prefer IPv4.
            Log.e("c", "check global ipv6 error: " + e.getMessage());
        }
        return false;
    }

    /**
     * 初始化
     */
    @Override
    public void initialize(InitParams params, InitCallBack callBack) {
        Log.d("c", "sdk version:" + sdkVersion);
        // All three of app id, app secret and device name must be non-empty. On failure the
        // callback gets code -1 and `initParams` stays as it was, so an earlier successful init
        // still applies.
        if (params == null
                || TextUtils.isEmpty(params.getAppId())
                || TextUtils.isEmpty(params.getAppSecret())
                || TextUtils.isEmpty(params.getDeviceName())) {
            Log.e("c", "initialize params is invalid");
            callBack.fail(new ResultError(-1, "initialize params is invalid"));
            return;
        }
        // Stored before the file name is derived. If hashing then throws, `initParams` is already
        // set even though `success()` was never called.
        initParams = params;
        try {
            // The file name is the SHA-1 of "appId_deviceName_device_register_rsp" plus ".json".
            // Each app and device pair therefore gets its own registration file, and
            // re-initialising with the same pair finds the earlier registration.
            deviceFileName = HashUtils.sha1(params.getAppId()+"_"+params.getDeviceName()+"_"+"device_register_rsp")+".json";
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-1 算法不支持", e);
        }
        callBack.success();
    }

    /**
     * 生成设备注册请求
     */
    @Override
    public Result genRegisterReq(DeviceRegisterInfo deviceRegisterInfo) {
        // This and every later check return -1 errors rather than throwing, except that malformed
        // hex and the `RuntimeException` paths in `getLicenseSignature` still throw.
        if (initParams == null) {
            Log.e("c", "sdk not init");
            return Result.error(-1, "client not init");
        }
        if (deviceRegisterInfo == null
                || TextUtils.isEmpty(deviceRegisterInfo.getAppId())
                || TextUtils.isEmpty(deviceRegisterInfo.getDeviceName())
                || TextUtils.isEmpty(deviceRegisterInfo.getReqNonce())
                || TextUtils.isEmpty(deviceRegisterInfo.getPayMode())) {
                   Log.e("c", "genRegisterReq param is invalid");
            return Result.error(-1, "param is invalid");
        }
        try {
            // The app secret, as hex, becomes the encryption key for registration requests.
            // `aes128CcmEncrypt` receives its decoded bytes as-is, with no length check here.
            byte[] appSecretBytes = hexToBytes(initParams.getAppSecret().trim());
            // The caller-chosen hex nonce seeds this request. `readDeviceSecret` later XORs the
            // same `reqNonce` with the server's `rspNonce` to decrypt the stored response.
            byte[] nonceBytes = hexToBytes(deviceRegisterInfo.getReqNonce().trim());
            // The plaintext binds app id, device name, SDK version, pay mode and request time.
            // `requestTime` is not checked for emptiness above, so it may be null or empty here.
            JSONObject deviceAuthJsonObject = new JSONObject();
            deviceAuthJsonObject.put("appId", deviceRegisterInfo.getAppId());
            deviceAuthJsonObject.put("deviceName", deviceRegisterInfo.getDeviceName());
            deviceAuthJsonObject.put("sdkVersion", sdkVersion);
            deviceAuthJsonObject.put("payMode",deviceRegisterInfo.getPayMode());
            deviceAuthJsonObject.put("requestTime",deviceRegisterInfo.getRequestTime());

            // The output buffer is 4 bytes longer than the UTF-8 plaintext to hold the extra bytes
            // the encryption produces. For a 120-byte JSON string the buffer is 124 bytes.
            byte[] encryptBytes = new byte[deviceAuthJsonObject.toString().getBytes(StandardCharsets.UTF_8).length + 4];
            // A one-element array serves as an in/out length parameter: it passes the buffer
            // capacity to `SignatureModel` and lets it report the length back.
            int[] encryptBytesLen = {encryptBytes.length};
            // A non-zero return means encryption failed. The whole buffer is Base64-encoded on
            // success, so the encryption must fill all of it.
            int encryptError = SignatureModel.getInstance().aes128CcmEncrypt(
                    encryptBytes, encryptBytesLen,
                    deviceAuthJsonObject.toString().getBytes(StandardCharsets.UTF_8),
                    deviceAuthJsonObject.toString().getBytes(StandardCharsets.UTF_8).length,
                    nonceBytes,
                    appSecretBytes
            );
            if (encryptError != 0) {
                Log.e("c", "encrypt failed with code: " + encryptError);
                return Result.error(-1, "Encryption failed with code: " + encryptError);
            }
            // `Base64.DEFAULT` wraps lines and ends with a newline. The receiver must accept that
            // form, and the decoding side below uses `DEFAULT` too, which tolerates it.
            String signedDeviceAuth = Base64.encodeToString(encryptBytes, Base64.DEFAULT);
            return Result.success(signedDeviceAuth);
        } catch (JSONException e) {
            // Only `JSONException` from building the payload is caught here. Invalid hex in the
            // secret or nonce throws out of the method instead.
            Log.e("c", "genRegisterReq error: " + e.getMessage());
            return Result.error(-1, "genRegisterReq error:" + e.getMessage());
        }

    }

    /**
     * 写设备注册信息到file
     */
    @Override
    public Result writeDeviceInfo(DeviceRegisterRsp deviceRegisterRsp) {
        if (initParams == null) {
            Log.e("c", "sdk not init");
            return Result.error(-1, "client not init");
        }
        // Every field `readDeviceSecret` later needs must be present before anything is persisted:
        // signature, both nonces, app id and device name. Response time is also required, although
        // `readDeviceSecret` does not use it.
        if (deviceRegisterRsp == null
                || TextUtils.isEmpty(deviceRegisterRsp.getSignature())
                || TextUtils.isEmpty(deviceRegisterRsp.getAppId())
                || TextUtils.isEmpty(deviceRegisterRsp.getRspNonce())
                || TextUtils.isEmpty(deviceRegisterRsp.getReqNonce())
                || TextUtils.isEmpty(deviceRegisterRsp.getDeviceName())
                || TextUtils.isEmpty(deviceRegisterRsp.getResponseTime())
                ) {
            Log.e("c", "writeDeviceInfo param is invalid");
            return Result.error(-1, "writeDeviceInfo param is invalid");
        }

        // 写入设备注册信息到文件中
        String deviceRegisterRspJson = deviceRegisterRsp.toJsonString();
        // The response is stored as received, still encrypted. The device secret is recovered on
        // each use by `readDeviceSecret` rather than kept in plain form.
        boolean writeResult = DeviceFileUtils.writeFile(deviceRegisterRspJson,deviceFileName);

        // The success result has an empty value, so callers can tell success only from the result
        // status.
        if (writeResult) {
            return Result.success("");
        }

        return Result.error(-1, "writeDeviceInfo error");
    }

    /**
     * 生成获取Token的请求
     */
    @Override
    public Result genGetTokenReq(GenGetTokenParams genGetTokenParams) {
        if (initParams == null) {
            Log.e("c", "sdk not init");
            return Result.error(-1, "client not init");
        }
        if (genGetTokenParams == null
                || TextUtils.isEmpty(genGetTokenParams.getDeviceName())
                || TextUtils.isEmpty(genGetTokenParams.getNonce())
                || TextUtils.isEmpty(genGetTokenParams.getAppId())
                || TextUtils.isEmpty(genGetTokenParams.getRequestTime())
                || TextUtils.isEmpty(genGetTokenParams.getPayMode())
                || TextUtils.isEmpty(genGetTokenParams.getTokenType())
        ) {
            Log.e("c", "getTokenSign param is invalid");
            return Result.error(-1, "getTokenSign param is invalid");
        }

        try {
            // The device secret must already be stored, so `writeDeviceInfo` has to have saved a
            // valid registration. Without one, this returns a "ds is null" error and encrypts
            // nothing.
            String ds = readDeviceSecret();
            if (TextUtils.isEmpty(ds)) {
                Log.e("c", "getTokenSign ds is null");
                return Result.error(-1, "getTokenSign ds is null");
            }
            // Token requests are keyed with the decrypted device secret, not the app secret.
            // Registration therefore has to come before any token request.
            byte[] dsBytes = hexToBytes(ds.trim());
            byte[] nonceBytes = hexToBytes(genGetTokenParams.getNonce().trim());
            JSONObject getTokenJsonObject = new JSONObject();
            getTokenJsonObject.put("appId", genGetTokenParams.getAppId());
            getTokenJsonObject.put("deviceName", genGetTokenParams.getDeviceName());
            // set getTokenJsonObject sdkVersion
            getTokenJsonObject.put("sdkVersion", sdkVersion);
            getTokenJsonObject.put("payMode",genGetTokenParams.getPayMode());
            getTokenJsonObject.put("tokenType", genGetTokenParams.getTokenType());
            getTokenJsonObject.put("requestTime",genGetTokenParams.getRequestTime());

            // The buffer uses the same plaintext-plus-4 sizing as registration, counted in UTF-8
            // bytes, which match the bytes passed to the encryptor.
            byte[] encryptBytes = new byte[getTokenJsonObject.toString().getBytes(StandardCharsets.UTF_8).length + 4];
            int[] encryptBytesLen = {encryptBytes.length};
            int encryptError = SignatureModel.getInstance().aes128CcmEncrypt(
                    encryptBytes, encryptBytesLen,
                    getTokenJsonObject.toString().getBytes(StandardCharsets.UTF_8),
                    getTokenJsonObject.toString().getBytes(StandardCharsets.UTF_8).length,
                    nonceBytes,
                    dsBytes
            );
            if (encryptError != 0) {
                Log.e("c", "encrypt failed with code: " + encryptError);
                return Result.error(-1, "Encryption failed with code: " + encryptError);
            }
            String signedGetToken = Base64.encodeToString(encryptBytes, Base64.DEFAULT);
            return Result.success(signedGetToken);
        } catch (JSONException e) {
            Log.e("c", "getTokenSign error:" + e.getMessage());
            return Result.error(-1, "getTokenSign error:" + e.getMessage());
        }
    }


    /**
     * 解析获取Token的响应结果
     */
    @Override
    public Result getToken(AnalyzeTokenSignRsp analyzeTokenSignRsp) {
        if (initParams == null) {
            Log.e("c", "sdk not init");
            return Result.error(-1, "client not init");
        }
        if (analyzeTokenSignRsp == null
                || TextUtils.isEmpty(analyzeTokenSignRsp.getReqNonce())
                || TextUtils.isEmpty(analyzeTokenSignRsp.getRspNonce())
                || TextUtils.isEmpty(analyzeTokenSignRsp.getAppId())
                || TextUtils.isEmpty(analyzeTokenSignRsp.getDeviceName())
                || TextUtils.isEmpty(analyzeTokenSignRsp.getSignature())
        ) {
            Log.e("c", "getToken param is invalid");
            return Result.error(-1, "getToken param is invalid");
        }
        try {
            byte[] reqNonceBytes = hexToBytes(analyzeTokenSignRsp.getReqNonce().trim());
            byte[] rspNonceBytes = hexToBytes(analyzeTokenSignRsp.getRspNonce().trim());
            // The response nonce is the byte-wise XOR of the request and response nonces, e.g.
            // {0x01,0x02} XOR {0x10,0x20} gives {0x11,0x22}. Nonces of different lengths throw
            // `IllegalArgumentException`, which this method does not catch.
            byte[] nonceBytes = xorBytes(reqNonceBytes, rspNonceBytes);
            String appId = analyzeTokenSignRsp.getAppId();
            String deviceName = analyzeTokenSignRsp.getDeviceName();

            String ds = readDeviceSecret();
            if (TextUtils.isEmpty(ds)) {
                Log.e("c", "getToken ds is null");
                return Result.error(-1, "getToken ds is null");
            }
            // The decrypted output can never exceed the encrypted input, so a buffer of the
            // input's length is enough. The real plaintext length comes back in
            // `decodeBytesLen[0]`.
            byte[] getTokenSignBase64 = Base64.decode(analyzeTokenSignRsp.getSignature(), Base64.DEFAULT);
            byte[] decodeBytes = new byte[getTokenSignBase64.length];
            int[] decodeBytesLen = {decodeBytes.length};
            int decryptError = SignatureModel.getInstance().aes128CcmDecrypt(
                    decodeBytes, decodeBytesLen,
                    getTokenSignBase64,
                    getTokenSignBase64.length,
                    nonceBytes,
                    hexToBytes(ds.trim()));
            if (decryptError != 0) {
                Log.e("c", "decrypt failed with code: " + decryptError);
                return Result.error(-1, "Decryption failed with code: " + decryptError);
            }
            // Only the first `decodeBytesLen[0]` bytes are used, because the buffer's tail past
            // the plaintext is not part of the JSON.
            String jsonStr =  new String(decodeBytes, 0, decodeBytesLen[0], StandardCharsets.UTF_8);
            JSONObject decodeJsonObject = new JSONObject(jsonStr);
            // The decrypted payload must name the same app and device as the outer response. A
            // mismatch is rejected even though decryption succeeded. A missing key makes
            // `getString` throw `JSONException`, which ends up in the catch below.
            if (!appId.equals(decodeJsonObject.getString("appId")) ||
            !deviceName.equals(decodeJsonObject.getString("deviceName"))) {
                Log.e("c", "getToken decrypt error");
                return Result.error(-1, "getToken decrypt error");
            }
            // Fails through the catch below if the decrypted JSON has no `token` key.
            String token = decodeJsonObject.getString("token");
            return Result.success(token);
        } catch (JSONException e) {
            Log.e("c", "getToken error: " + e.getMessage());
            return Result.error(-1, "getToken error:" + e.getMessage());
        }
    }

    /**
     * 设备注册
     */
    @Override
    public void deviceRegister(DeviceRegisterParams deviceRegisterParams, DeviceRegisterCallBack deviceAuthCallBack) {
        // Unlike the parameter check below, this early return does not invoke the callback.
        if (initParams == null) {
            Log.e("c", "sdk not init");
            return;
        }
        if (deviceRegisterParams == null
                || TextUtils.isEmpty(deviceRegisterParams.getAppId())
                || TextUtils.isEmpty(deviceRegisterParams.getDeviceName())
                || TextUtils.isEmpty(deviceRegisterParams.getNonce())
                || TextUtils.isEmpty(deviceRegisterParams.getRequestTime())
                || TextUtils.isEmpty(deviceRegisterParams.getPayMode())
        ) {
            Log.e("c", "deviceAuth params is invalid");
            if (deviceAuthCallBack != null) {
                deviceAuthCallBack.fail(new ResultError(-1, "deviceAuth param is invalid"));
            }
            return;
        }
        // A missing request URL is replaced with the built-in registration endpoint, which
        // modifies the caller's params object.
        if (TextUtils.isEmpty(deviceRegisterParams.getRequestUrl())) {
            deviceRegisterParams.setRequestUrl(deviceRequestUrl);
        }

        // These hex conversions sit outside the try, so malformed hex throws to the caller instead
        // of reaching `fail`.
        byte[] appSecretBytes = hexToBytes(initParams.getAppSecret().trim());
        byte[] nonceBytes = hexToBytes(deviceRegisterParams.getNonce().trim());
        try {
            JSONObject deviceAuthJsonObject = new JSONObject();
            deviceAuthJsonObject.put("appId", deviceRegisterParams.getAppId());
            deviceAuthJsonObject.put("deviceName", deviceRegisterParams.getDeviceName());
            deviceAuthJsonObject.put("requestTime", deviceRegisterParams.getRequestTime());
            // set deviceAuthJsonObject sdkVersion
            deviceAuthJsonObject.put("sdkVersion", sdkVersion);
            deviceAuthJsonObject.put("payMode",deviceRegisterParams.getPayMode());

            // This length is computed with the platform default charset, while the encryptor
            // receives UTF-8 bytes. The two match on Android, where the default charset is UTF-8.
            byte[] encryptBytes = new byte[deviceAuthJsonObject.toString().getBytes().length + 4];
            int[] encryptBytesLen = {encryptBytes.length};

            int encryptError = SignatureModel.getInstance().aes128CcmEncrypt(
                    encryptBytes, encryptBytesLen,
                    deviceAuthJsonObject.toString().getBytes(StandardCharsets.UTF_8),
                    deviceAuthJsonObject.toString().getBytes(StandardCharsets.UTF_8).length,
                    nonceBytes,
                    appSecretBytes
            );
            if (encryptError != 0) {
                Log.e("c", "encrypt failed with code: " + encryptError);
                if (deviceAuthCallBack != null) {
                    deviceAuthCallBack.fail(new ResultError(-1, "Encryption failed with code: " + encryptError));
                }
                return;
            }
            String signedDeviceAuth = Base64.encodeToString(encryptBytes, Base64.DEFAULT);
            deviceRegisterParams.setSignature(signedDeviceAuth);

            // The logged JSON now includes the encrypted signature just set on the params.
            Log.d("c", "deviceAuth params: " + deviceRegisterParams.toJsonString());

            // The whole params object, signature included, becomes the POST body, so every field
            // of `DeviceRegisterParams` is sent unencrypted except what the signature carries.
            RequestBody body = RequestBody.create(deviceRegisterParams.toJsonString(), MediaType.parse("application/json; charset=utf-8"));
            Request request = new Request.Builder()
                    .url(deviceRegisterParams.getRequestUrl())
                    .post(body)
                    .build();

            // Asynchronous: the method returns at once and OkHttp runs
            // `DeviceRegisterCallbackHandler` on one of its own threads. That handler gets the
            // params and callback and deals with the response.
            httpClient.newCall(request).enqueue(new DeviceRegisterCallbackHandler(deviceRegisterParams, deviceAuthCallBack));

        } catch (Exception e) {
            // The broad catch also turns runtime errors from building the request, such as an
            // invalid URL, into a `fail` callback.
            Log.e("c", "deviceRegister error:" + e.getMessage());
            if (deviceAuthCallBack != null) {
                deviceAuthCallBack.fail(new ResultError(-1, e.getMessage()));
            }
        }
    }


    /**
     * 获取Token
     */
    @Override
    public void getToken(GenGetTokenParams tokenParams, GetTokenCallBack getTokenCallBack) {
        if (initParams == null) {
            Log.e("c", "sdk not init");
            return;
        }
        if (tokenParams == null
                || TextUtils.isEmpty(tokenParams.getAppId())
                || TextUtils.isEmpty(tokenParams.getApiKey())
                || TextUtils.isEmpty(tokenParams.getDeviceName())
                || TextUtils.isEmpty(tokenParams.getNonce())
                || TextUtils.isEmpty(tokenParams.getRequestTime())
                || TextUtils.isEmpty(tokenParams.getTokenType())
                || TextUtils.isEmpty(tokenParams.getPayMode())
        ) {
            Log.e("c", "params is invalid");
            if (getTokenCallBack != null) {
                getTokenCallBack.fail(new ResultError(-1, "param is invalid"));
            }
            return;
        }
        // Falls back to the built-in token endpoint and writes it into the caller's params.
        if (TextUtils.isEmpty(tokenParams.getRequestUrl())) {
            tokenParams.setRequestUrl(tokenRequestUrl);
        }

        // The device secret is read before encryption. Without a stored registration the callback
        // fails with "ds is null".
        String ds = readDeviceSecret();
        if (TextUtils.isEmpty(ds)) {
            Log.e("c", "getToken error ds is null");
            if (getTokenCallBack != null) {
                getTokenCallBack.fail(new ResultError(-1, "ds is null"));
            }
            return;
        }

        byte[] dsBytes = hexToBytes(ds.trim());
        byte[] nonceBytes = hexToBytes(tokenParams.getNonce().trim());
        try {
            JSONObject getTokenJsonObject = new JSONObject();
            getTokenJsonObject.put("appId", tokenParams.getAppId());
            // Only this asynchronous variant puts `apiKey` into the encrypted payload. It is also
            // required above, unlike in `genGetTokenReq`.
            getTokenJsonObject.put("apiKey", tokenParams.getApiKey());
            getTokenJsonObject.put("deviceName", tokenParams.getDeviceName());
            getTokenJsonObject.put("requestTime", tokenParams.getRequestTime());
            // set getTokenJsonObject sdkVersion
            getTokenJsonObject.put("sdkVersion", sdkVersion);
            getTokenJsonObject.put("payMode",tokenParams.getPayMode());
            getTokenJsonObject.put("tokenType", tokenParams.getTokenType());

            byte[] encryptBytes = new byte[getTokenJsonObject.toString().getBytes().length + 4];
            int[] encryptBytesLen = {encryptBytes.length};
            int encryptError = SignatureModel.getInstance().aes128CcmEncrypt(
                    encryptBytes, encryptBytesLen,
                    getTokenJsonObject.toString().getBytes(StandardCharsets.UTF_8),
                    getTokenJsonObject.toString().getBytes(StandardCharsets.UTF_8).length,
                    nonceBytes, dsBytes);
            if (encryptError != 0) {
                Log.e("c", "encrypt failed with code: " + encryptError);
                if (getTokenCallBack != null) {
                    getTokenCallBack.fail(new ResultError(-1, "Encryption failed with code: " + encryptError));
                }
                return;
            }
            String signedGetToken = Base64.encodeToString(encryptBytes, Base64.DEFAULT);
            tokenParams.setSignature(signedGetToken);
            // Apart from the signature, the body carries every other field of the params in the
            // clear.
            RequestBody body = RequestBody.create(tokenParams.toJsonString(), MediaType.parse("application/json; charset=utf-8"));
            Request request = new Request.Builder()
                    .url(tokenParams.getRequestUrl())
                    .post(body)
                    .build();

            // The handler receives this instance as well as the callback and params, so it can use
            // this service when the response arrives on OkHttp's thread.
            httpClient.newCall(request).enqueue(new GetTokenCallbackHandler(this, getTokenCallBack, tokenParams));
        } catch (Exception e) {
            Log.e("c", "getToken error:" + e.getMessage());
            if (getTokenCallBack != null) {
                getTokenCallBack.fail(new ResultError(-1, e.getMessage()));
            }
        }
    }

    @Override
    public JSONObject getLicenseSignature(LicenseSignatureParams licenseSignatureParams) {
        if (initParams == null) {
            Log.e("c", "sdk not init");
            return null;
        }
        // Unlike the other operations, this one reports failures by throwing `RuntimeException`,
        // except when not initialised, where it returns null.
        JSONObject licenseSignature = new JSONObject();
        // A millisecond epoch timestamp is returned in the result, because it is part of the
        // signed content.
        String timestamp = String.valueOf(System.currentTimeMillis());
        try {
            licenseSignature.put("timestamp", timestamp);
            Log.d("c","getLicenseSignature appId: " + licenseSignatureParams.getAppId() +
                    ",deviceName:" + licenseSignatureParams.getDeviceName() +
                    ",taskId:" + licenseSignatureParams.getTaskId() +
                    ",timestamp:" + timestamp);
            // The fields are concatenated with no separator. For example, appId "a1", device "d",
            // task "t9" and timestamp "1700" sign "a1dt91700".
            String content = licenseSignatureParams.getAppId() + licenseSignatureParams.getDeviceName() +
                    licenseSignatureParams.getTaskId() + timestamp;
            // A null license type is treated like `DEVICE_AND_LICENSE` and yields both
            // `device_info` and `license_info`. Each is a hex HMAC-SHA256 over the same content.
            if (licenseSignatureParams.getLicenseType() == null || licenseSignatureParams.getLicenseType() == LicenseType.DEVICE_AND_LICENSE) {
                // The HMAC key is the device secret, which is re-read and decrypted from the
                // registration file on every call.
                byte[] hmacSHA256Bytes = SignatureModel.getInstance().hmacSHA256(readDeviceSecret(), content);
                licenseSignature.put("device_info", SignatureModel.getInstance().bytesToHex(hmacSHA256Bytes));
                byte[] hmacSHA256LicenseBytes = SignatureModel.getInstance().hmacSHA256("", content);
                licenseSignature.put("license_info", SignatureModel.getInstance().bytesToHex(hmacSHA256LicenseBytes));
                return licenseSignature;
            } else if (licenseSignatureParams.getLicenseType() == LicenseType.LICENSE_INFO) {
                byte[] hmacSHA256Bytes = SignatureModel.getInstance().hmacSHA256("", content);
                licenseSignature.put("license_info", SignatureModel.getInstance().bytesToHex(hmacSHA256Bytes));
                return licenseSignature;
            } else if(licenseSignatureParams.getLicenseType() == LicenseType.DEVICE_INFO) {
                byte[] hmacSHA256Bytes = SignatureModel.getInstance().hmacSHA256(readDeviceSecret(), content);
                licenseSignature.put("device_info", SignatureModel.getInstance().bytesToHex(hmacSHA256Bytes));
                return licenseSignature;
            }
            // Any license type not handled above ends here.
            throw new RuntimeException("licenseType not support");
        } catch (JSONException e) {
            Log.e("c", "getLicenseSignature error:" + e.getMessage());
            // A JSON error is logged and rethrown wrapped in an unchecked exception, so callers
            // get no null in this case.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean deviceIsRegistered() {
        if (initParams == null) {
            Log.e("c", "sdk not init");
            return false;
        }
        try {
            // Registration counts as present as soon as the file exists. Its contents are not
            // decrypted or checked here.
            File deviceFile = new File(DeviceFileUtils.getStorageDir(), deviceFileName);
            boolean exists = deviceFile.exists();
            Log.d("c", "Device registration file exists: " + exists);
            return exists;
        } catch (Exception e) {
            Log.e("c", "Error checking if device is registered: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean deviceReset() {
        if (initParams == null) {
            Log.e("c", "sdk not init");
            return false;
        }
        try {
            File deviceFile = new File(DeviceFileUtils.getStorageDir(), deviceFileName);
            // A missing file is reported as a successful reset, so calling this twice returns true
            // both times.
            if (!deviceFile.exists()) {
                return true; // 文件不存在，认为已重置
            }
            // Deleting the file makes `readDeviceSecret` return null afterwards, so token requests
            // fail until the device registers again.
            boolean deleted = deviceFile.delete();
            Log.d("c", "Deleted device registration file: " + deleted);
            return deleted;
        } catch (Exception e) {
            Log.e("c", "Error checking if device is registered: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Recovers the device secret by decrypting the stored registration response. It returns null
     * on every failure: storage not mounted, no file, empty file, bad JSON, decryption error or
     * identity mismatch. It needs `initialize` first, because it dereferences `initParams` and
     * uses `deviceFileName`.
     */
    public final String readDeviceSecret() {
        // 读取文件内容
        String jsonStr = null;
        String storageState = Environment.getExternalStorageState();
        // Reading is allowed when external storage is mounted read-write or read-only.
        if (!Environment.MEDIA_MOUNTED.equals(storageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
            Log.e("a", "readFile error!");
        } else {
            File deviceFile = new File(DeviceFileUtils.getStorageDir(), deviceFileName);
            if (deviceFile.exists()) {
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(deviceFile);
                    // The buffer is sized to the whole file, whose length is cast to int, and a
                    // single `read` fills it. Only the bytes actually read are turned into text.
                    byte[] buffer = new byte[(int) deviceFile.length()];
                    int readLen = inputStream.read(buffer);
                    if (readLen > 0) {
                        jsonStr = new String(buffer, 0, readLen, StandardCharsets.UTF_8);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("a", "readFile error:" + e.getMessage());
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // An empty read and a missing or unreadable file all end up here.
        if (TextUtils.isEmpty(jsonStr)) {
            Log.e("c","device register info is null");
            return null;
        }

        // 解析 JSON
        try {
            JSONObject deviceRegInfo = new JSONObject(jsonStr);
            byte[] reqNonceBytes = hexToBytes(deviceRegInfo.getString("reqNonce").trim());
            byte[] rspNonceBytes = hexToBytes(deviceRegInfo.getString("rspNonce").trim());
            // The key is the app secret and the nonce is `reqNonce` XOR `rspNonce` from the stored
            // response. Both are needed because the server's signature was produced that way.
            byte[] nonceBytes = xorBytes(reqNonceBytes, rspNonceBytes);

            String appId = deviceRegInfo.getString("appId");
            String deviceName = deviceRegInfo.getString("deviceName");

            byte[] deviceRegInfoBase64 = Base64.decode(deviceRegInfo.getString("signature"), Base64.DEFAULT);
            // The plaintext is never longer than the ciphertext, so this buffer is large enough.
            // `decryptError` and `decodeBytesLen[0]` report the outcome.
            byte[] decodeBytes = new byte[deviceRegInfoBase64.length];
            int[] decodeBytesLen = {decodeBytes.length};
            int decryptError = SignatureModel.getInstance().aes128CcmDecrypt(
                    decodeBytes, decodeBytesLen,
                    deviceRegInfoBase64,
                    deviceRegInfoBase64.length,
                    nonceBytes,
                    hexToBytes(initParams.getAppSecret().trim()));

            // A wrong app secret or a tampered file shows up as a non-zero code and a null result.
            if (decryptError != 0) {
                Log.e("c", "decrypt failed with code: " + decryptError);
                return null;
            }

            // `jsonStr` is reused to hold the decrypted text, and only the reported plaintext
            // length is decoded.
            jsonStr = new String(decodeBytes, 0, decodeBytesLen[0], StandardCharsets.UTF_8);
            JSONObject decodeJsonObject = new JSONObject(jsonStr);
            // The decrypted identity must match the stored outer app id and device name. This ties
            // the secret to this app and device pair.
            if (!appId.equals(decodeJsonObject.getString("appId")) ||
                    !deviceName.equals(decodeJsonObject.getString("deviceName"))) {
                Log.e("c", "analyzeRegisterRsp decrypt error");
                return null;
            }
            // A missing `deviceSecret` key throws `JSONException`, which is caught below and gives
            // null.
            return decodeJsonObject.getString("deviceSecret");

        } catch (JSONException e) {
            Log.e("c", "decryptDs error:" + e.getMessage());
        }

        // Reached only after a JSON parsing failure. Invalid hex or unequal nonce lengths throw
        // instead of returning null.
        return null;
    }

}
