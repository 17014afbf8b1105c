/*
 * Immutable record of a completed device registration. DeviceRegisterCallbackHandler builds it
 * from the server JSON plus the request's own nonce. It writes toJsonString to the device file
 * through DeviceFileUtils and only then hands the object to the host's success callback. Hosts
 * that send the request themselves pass it to writeDeviceInfo instead.
 */
package com.aliyun.bailian.billingsignature.bean;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 设备注册响应，落盘保存后用于解析设备密钥
 */
public class DeviceRegisterRsp {
    private final String appId;
    private final String deviceName;
    /**
     * This is the nonce the client sent, not a value read from the server reply.
     */
    private final String reqNonce;
    private final String rspNonce;
    private final String responseTime;
    private final String signature;

    public DeviceRegisterRsp(String appId, String deviceName, String reqNonce, String rspNonce,
                             String responseTime, String signature) {
        this.appId = appId;
        this.deviceName = deviceName;
        this.reqNonce = reqNonce;
        this.rspNonce = rspNonce;
        this.responseTime = responseTime;
        this.signature = signature;
    }

    public String getAppId() {
        return appId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getReqNonce() {
        return reqNonce;
    }

    public String getRspNonce() {
        return rspNonce;
    }

    public String getResponseTime() {
        return responseTime;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * 落盘 JSON，字段名须与 readDeviceSecret() 读取时一致
     */
    public String toJsonString() {
        // The saved JSON keeps reqNonce and rspNonce as separate keys, unlike the single nonce key
        // of the request body.
        Map<String, String> json = new LinkedHashMap<>();
        json.put("appId", appId);
        json.put("deviceName", deviceName);
        json.put("reqNonce", reqNonce);
        json.put("rspNonce", rspNonce);
        json.put("responseTime", responseTime);
        json.put("signature", signature);
        return new JSONObject(json).toString();
    }
}
