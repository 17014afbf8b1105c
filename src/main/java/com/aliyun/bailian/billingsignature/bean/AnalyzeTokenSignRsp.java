/*
 * Immutable input to the service's getToken(AnalyzeTokenSignRsp), which extracts the token from a
 * token reply. GetTokenCallbackHandler fills appId, deviceName, rspNonce and signature from the
 * reply JSON. It takes reqNonce from its own GenGetTokenParams, because the reply is never read
 * for that value.
 */
package com.aliyun.bailian.billingsignature.bean;

/**
 * 获取 Token 的响应，用于解密出 Token
 */
public class AnalyzeTokenSignRsp {
    private final String appId;
    private final String deviceName;
    private final String reqNonce;
    private final String rspNonce;
    private final String signature;

    public AnalyzeTokenSignRsp(String appId, String deviceName, String reqNonce, String rspNonce, String signature) {
        this.appId = appId;
        this.deviceName = deviceName;
        this.reqNonce = reqNonce;
        this.rspNonce = rspNonce;
        this.signature = signature;
    }

    public String getAppId() {
        return appId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * 获取 Token 请求时使用的随机数
     */
    public String getReqNonce() {
        return reqNonce;
    }

    public String getRspNonce() {
        return rspNonce;
    }

    public String getSignature() {
        return signature;
    }
}
