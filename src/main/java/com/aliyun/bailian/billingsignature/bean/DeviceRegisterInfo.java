/*
 * Immutable inputs to genRegisterReq, used when the host sends the registration HTTP request
 * itself instead of calling deviceRegister. Every field is stored as given with no validation, so
 * the nonce length rule on the getter is not enforced here.
 */
package com.aliyun.bailian.billingsignature.bean;

/**
 * 生成设备注册请求的参数（宿主自行发起 HTTP 请求时使用）
 */
public class DeviceRegisterInfo {
    private final String appId;
    private final String deviceName;
    private final String reqNonce;
    private final String payMode;
    private final String requestTime;

    public DeviceRegisterInfo(String appId, String deviceName, String reqNonce, String payMode, String requestTime) {
        this.appId = appId;
        this.deviceName = deviceName;
        this.reqNonce = reqNonce;
        this.payMode = payMode;
        this.requestTime = requestTime;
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
    public String getReqNonce() {
        return reqNonce;
    }

    public String getPayMode() {
        return payMode;
    }

    public String getRequestTime() {
        return requestTime;
    }
}
