/*
 * Immutable input to initialize: the app id, the app secret and the device name. They are stored
 * as given, with no check of the secret's length or hex form.
 */
package com.aliyun.bailian.billingsignature.bean;

/**
 * 初始化参数
 */
public class InitParams {
    private final String appId;
    private final String appSecret;
    private final String deviceName;

    public InitParams(String appId, String appSecret, String deviceName) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.deviceName = deviceName;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * 应用密钥（Hex 编码的 AES-128 密钥）
     */
    public String getAppSecret() {
        return appSecret;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
