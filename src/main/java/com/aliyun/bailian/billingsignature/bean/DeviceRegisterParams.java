/*
 * Carries the registration request for deviceRegister and serializes itself as the request body.
 * The five constructor fields are fixed, while requestUrl and signature are mutable and are filled
 * in after construction. DeviceRegisterCallbackHandler keeps this object and uses its nonce as
 * reqNonce in the saved registration reply.
 */
package com.aliyun.bailian.billingsignature.bean;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 设备注册请求参数，同时作为设备注册请求的 JSON 请求体
 */
public class DeviceRegisterParams {
    private final String appId;
    private final String deviceName;
    private final String nonce;
    private final String requestTime;
    private final String payMode;
    /**
     * Mutable, unlike the fields above, and it never reaches toJsonString.
     */
    private String requestUrl;
    /**
     * Stays null until setSignature is called.
     */
    private String signature;

    public DeviceRegisterParams(String appId, String deviceName, String nonce, String requestTime, String payMode) {
        this.appId = appId;
        this.deviceName = deviceName;
        this.nonce = nonce;
        this.requestTime = requestTime;
        this.payMode = payMode;
    }

    public String getAppId() {
        return appId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * 请求随机数（Hex 编码，7~13 字节）
     */
    public String getNonce() {
        return nonce;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public String getPayMode() {
        return payMode;
    }

    /**
     * 注册服务地址，为空时使用默认地址
     */
    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * 请求体 JSON（不含 requestUrl）
     */
    public String toJsonString() {
        // toJsonString reads every field at call time, so a signature set later does not reach a
        // body string that was already built. The map keys are the body's field names.
        Map<String, String> json = new LinkedHashMap<>();
        json.put("appId", appId);
        json.put("deviceName", deviceName);
        json.put("nonce", nonce);
        json.put("requestTime", requestTime);
        json.put("payMode", payMode);
        json.put("signature", signature);
        return new JSONObject(json).toString();
    }
}
