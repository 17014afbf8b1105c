/*
 * Immutable input to getLicenseSignature, naming the app, the device, the task and which
 * signatures to produce. The constructor stores licenseType as given, so getLicenseType returns
 * null when null was passed.
 */
package com.aliyun.bailian.billingsignature.bean;

import com.aliyun.bailian.billingsignature.constants.LicenseType;

/**
 * License 签名参数
 */
public class LicenseSignatureParams {
    private final String appId;
    private final String deviceName;
    private final String taskId;
    private final LicenseType licenseType;

    /**
     * @param licenseType 签名类型，传 null 时同 {@link LicenseType#DEVICE_AND_LICENSE}
     */
    public LicenseSignatureParams(String appId, String deviceName, String taskId, LicenseType licenseType) {
        this.appId = appId;
        this.deviceName = deviceName;
        this.taskId = taskId;
        this.licenseType = licenseType;
    }

    public String getAppId() {
        return appId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getTaskId() {
        return taskId;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }
}
