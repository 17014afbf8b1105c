/*
 * Carries the token request for getToken(GenGetTokenParams, GetTokenCallBack) and doubles as its
 * JSON body. The seven constructor fields are fixed, while requestUrl and signature are set
 * afterwards. After sending, GetTokenCallbackHandler keeps this object and reuses getNonce as
 * reqNonce when it builds the AnalyzeTokenSignRsp. As a result, the nonce sent in the body is the
 * one paired with the reply.
 */
package com.aliyun.bailian.billingsignature.bean;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 获取 Token 的请求参数，同时作为获取 Token 请求的 JSON 请求体
 */
public class GenGetTokenParams {
    private final String appId;
    /**
     * Put into the JSON body unchanged, next to the signature.
     */
    private final String apiKey;
    private final String deviceName;
    private final String nonce;
    private final String requestTime;
    private final String payMode;
    private final String tokenType;
    /**
     * Mutable and never serialized into the body.
     */
    private String requestUrl;
    /**
     * Null until setSignature is called. toJsonString reads it at call time, so it must be set
     * before the body is built for it to appear there.
     */
    private String signature;

    public GenGetTokenParams(String appId, String apiKey, String deviceName, String nonce,
                             String requestTime, String payMode, String tokenType) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.deviceName = deviceName;
        this.nonce = nonce;
        this.requestTime = requestTime;
        this.payMode = payMode;
        this.tokenType = tokenType;
    }

    public String getAppId() {
        return appId;
    }

    public String getApiKey() {
        return apiKey;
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

    public String getTokenType() {
        return tokenType;
    }

    /**
     * Token 服务地址，为空时使用默认地址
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
        // Eight keys, including apiKey and tokenType, which the registration body does not have.
        Map<String, String> json = new LinkedHashMap<>();
        json.put("appId", appId);
        json.put("apiKey", apiKey);
        json.put("deviceName", deviceName);
        json.put("nonce", nonce);
        json.put("requestTime", requestTime);
        json.put("payMode", payMode);
        json.put("tokenType", tokenType);
        json.put("signature", signature);
        return new JSONObject(json).toString();
    }
}
